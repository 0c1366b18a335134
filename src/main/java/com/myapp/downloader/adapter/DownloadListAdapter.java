/*
 * Binds a linked list of Beatmap download entries to list rows, showing each entry's title, id,
 * thumbnail, game-mode icons and download progress. The constructor reads the nonEnglish
 * preference once, so a later change to that setting shows only in a new adapter. getView inflates
 * a row only when no recycled view is offered, and it caches the row's child views in a ViewHolder
 * stored as the view's tag; recycled rows reuse that holder. The adapter reads the caller's list
 * directly, so after changing the list or an entry's progress the caller must call
 * notifyDataSetChanged to redraw.
 */
package com.myapp.downloader.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.myapp.downloader.R;
import com.myapp.downloader.bean.Beatmap;
import com.myapp.downloader.util.Const;

import java.util.LinkedList;

public class DownloadListAdapter extends BaseAdapter {
    private LinkedList<Beatmap> data;
    private Context context;
    private LayoutInflater mLayoutInflater;
    /**
     * True when the unicode title should be preferred; it is true when the preference has never
     * been stored.
     */
    private boolean nonEnglish;

    public DownloadListAdapter(Context context, final LinkedList<Beatmap> data) {
        this.context = context;
        this.data = data;
        mLayoutInflater = LayoutInflater.from(context);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        nonEnglish = preferences.getBoolean("nonEnglish", true);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the beatmap's own id as the row id rather than its position.
        return data.get(position).getId();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // Passing the parent with attachToRoot false gives the row the parent's layout params
            // without adding it to the list a second time.
            convertView = mLayoutInflater.inflate(R.layout.downloading_list_item, parent, false);
            holder = new ViewHolder();
            holder.titleTextView = (TextView) convertView.findViewById(R.id.listItemTitle);
            holder.idTextView = (TextView) convertView.findViewById(R.id.listItemId);
            holder.listItemImageView = (ImageView) convertView.findViewById(R.id.listItemImageView);
            holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
            holder.progressTextView = (TextView) convertView.findViewById(R.id.progressTextView);
            holder.modeOsuImageView = (ImageView) convertView.findViewById(R.id.mode_osu_imageView);
            holder.modeTaikoImageView = (ImageView) convertView.findViewById(R.id.mode_taiko_imageView);
            holder.modeCtbImageView = (ImageView) convertView.findViewById(R.id.mode_ctb_imageView);
            holder.modeManiaImageView = (ImageView) convertView.findViewById(R.id.mode_mania_imageView);
            // The holder travels with the view through its tag, so the next getView for a recycled
            // view skips the findViewById calls.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Beatmap beatmap = (Beatmap) getItem(position);
        // The unicode title is shown only when the preference is on and the value is neither empty
        // nor the literal text "null"; otherwise the plain title is used.
        if (!nonEnglish || TextUtils.isEmpty(beatmap.getTitleUnicode()) || beatmap.getTitleUnicode().equals("null"))
            holder.titleTextView.setText(beatmap.getTitle());
        else holder.titleTextView.setText(beatmap.getTitleUnicode());
        holder.idTextView.setText(String.valueOf(beatmap.getId()));
        Glide.with(context)
                .load(beatmap.getThumbnail())
                .into(holder.listItemImageView);


        // All four icons are hidden first because a recycled row still shows the previous item's
        // icons; the loop then reveals only the modes in this beatmap's string.
        holder.modeOsuImageView.setVisibility(View.GONE);
        holder.modeTaikoImageView.setVisibility(View.GONE);
        holder.modeCtbImageView.setVisibility(View.GONE);
        holder.modeManiaImageView.setVisibility(View.GONE);
        if (!TextUtils.isEmpty(beatmap.getMode())) {
            // Each character turns on at most one icon, so "st" shows the standard and taiko
            // icons, a repeated letter changes nothing and an unknown letter is ignored.
            char[] modes = beatmap.getMode().toCharArray();
            for (char m : modes) {
                // s for standard/osu, t for taiko, c for ctb (Catch The Beat) and m for mania
                switch (m) {
                    case 's':
                        holder.modeOsuImageView.setVisibility(View.VISIBLE);
                        break;
                    case 't':
                        holder.modeTaikoImageView.setVisibility(View.VISIBLE);
                        break;
                    case 'c':
                        holder.modeCtbImageView.setVisibility(View.VISIBLE);
                        break;
                    case 'm':
                        holder.modeManiaImageView.setVisibility(View.VISIBLE);
                        break;
                }
            }
        }

        // A state matching none of these cases leaves the text as it was, which on a recycled row
        // is the earlier item's text.
        switch (beatmap.getDownloadState()) {
            case Const.WAITING:
                holder.progressTextView.setText(R.string.waiting);
                break;
            case Const.DOWNLOADING:
                // Unless both sizes are known and positive, the generic downloading label is
                // shown, which also keeps the percentage below from dividing by zero.
                if (beatmap.downloadSize <= 0 || beatmap.getTotalSize() <= 0)
                    holder.progressTextView.setText(R.string.downloading);
                else {
                    String formatter = "%.2f MB/%.2f MB %d %%";
                    // Sizes are shown in units of 1048576 bytes; for 5242880 of 20971520 bytes the
                    // text reads "5.00 MB/20.00 MB 25 %", where %% prints a literal percent sign.
                    holder.progressTextView.setText(String.format(formatter, beatmap.downloadSize / 1048576.0, beatmap.getTotalSize() / 1048576.0,
                            beatmap.downloadSize * 100 / beatmap.getTotalSize()));
                }
                break;
            case Const.PAUSED:
                holder.progressTextView.setText(R.string.pause);
                break;
            case Const.FINISHED:
                holder.progressTextView.setText(R.string.finished);
                break;
            case Const.FAILED:
                holder.progressTextView.setText(R.string.download_failed);
                break;
        }
        // The bar receives a whole percentage, 25 in the example above, and falls back to 0 when
        // the total is unknown, so the division is never by zero.
        if (beatmap.getTotalSize() > 0)
            holder.progressBar.setProgress((int) (beatmap.downloadSize * 100 / beatmap.getTotalSize()));
        else holder.progressBar.setProgress(0);
        return convertView;
    }

    static class ViewHolder {
        TextView titleTextView;
        TextView idTextView;
        ImageView listItemImageView;
        ProgressBar progressBar;
        TextView progressTextView;
        ImageView modeOsuImageView;
        ImageView modeTaikoImageView;
        ImageView modeCtbImageView;
        ImageView modeManiaImageView;
    }
}
