/*
 * Binds a list of beatmaps to recycled rows: getView inflates a row once, caches its child views
 * in a ViewHolder stored as the view's tag, then refills every field from the Beatmap at that
 * position. The settings fields (nonEnglish, isAnimation, listWidth) are shared by all rows and
 * read on each bind, so changing them takes effect the next time the list redraws. Each row's
 * thumbnail dims while pressed and, on click, logs an analytics event and opens
 * SongPreviewActivity with the beatmap as an extra.
 */
package com.myapp.downloader.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.myapp.downloader.R;
import com.myapp.downloader.activity.SongPreviewActivity;
import com.myapp.downloader.bean.Beatmap;
import com.myapp.downloader.util.Const;
import com.umeng.analytics.MobclickAgent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class BeatmapListAdapter extends BaseAdapter {
    private LayoutInflater mLayoutInflater;
    private Context context;
    private List<Beatmap> data;
    private SimpleDateFormat parseFormat;
    private SimpleDateFormat formatter;
    /**
     * When true, rows prefer the Unicode title and artist over the plain ones.
     */
    private boolean nonEnglish;
    private boolean isAnimation = false;
    /**
     * Start offset for the slide-in animation; stays 0 until setListWidth is called, and then the
     * animation runs from 0 to 0 and does not move.
     */
    private int listWidth;

    public BeatmapListAdapter(Context context, List<Beatmap> data) {
        this.context = context;
        this.data = data;
        mLayoutInflater = LayoutInflater.from(context);
        parseFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        formatter = new SimpleDateFormat("yyyy.MM.dd");
        // The initial value comes from the default shared preferences, and is true when the key
        // was never stored.
        nonEnglish = PreferenceManager.getDefaultSharedPreferences(this.context).getBoolean("nonEnglish", true);
    }

    public void setListWidth(int width) {
        listWidth = width;
    }

    public void setAnimation(boolean isAnimation) {
        this.isAnimation = isAnimation;
    }

    public void setNonEnglish(boolean nonEnglish) {
        this.nonEnglish = nonEnglish;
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
        // The row id is the beatmap's own id rather than its position.
        return data.get(position).getId();
    }

    /**
     * Holds the looked-up child views so a recycled row skips findViewById; sourceTextView is
     * declared but never assigned in getView.
     */
    static class ViewHolder {
        TextView titleTextView;
        TextView artistTextView;
        TextView mapperTextView;
        TextView idTextView;
        TextView sourceTextView;
        TextView rankStatusTextView;
        TextView timeTextView;
        TextView downloadsTextView;
        TextView downloadedTextView;
        TextView bpmTextView;
        ImageView listItemImageView;
        ImageView modeOsuImageView;
        ImageView modeTaikoImageView;
        ImageView modeCtbImageView;
        ImageView modeManiaImageView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means there is no row to reuse, so one is inflated and its child
        // views are looked up and attached as the tag once.
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.list_item, parent, false);
            holder = new ViewHolder();
            holder.titleTextView = (TextView) convertView.findViewById(R.id.listItemTitle);
            holder.artistTextView = (TextView) convertView.findViewById(R.id.listItemArtist);
            holder.mapperTextView = (TextView) convertView.findViewById(R.id.listItemMapper);
            holder.idTextView = (TextView) convertView.findViewById(R.id.listItemId);
            holder.timeTextView = (TextView) convertView.findViewById(R.id.listItemTime);
            holder.rankStatusTextView = (TextView) convertView.findViewById(R.id.listItemRankStatus);
            holder.listItemImageView = (ImageView) convertView.findViewById(R.id.listItemImageView);
            holder.downloadsTextView = (TextView) convertView.findViewById(R.id.listItemDownloads);
            holder.downloadedTextView = (TextView) convertView.findViewById(R.id.listItemIsDownloaded);
            holder.bpmTextView = (TextView) convertView.findViewById(R.id.listItemBpm);
            holder.modeOsuImageView = (ImageView) convertView.findViewById(R.id.mode_osu_imageView);
            holder.modeTaikoImageView = (ImageView) convertView.findViewById(R.id.mode_taiko_imageView);
            holder.modeCtbImageView = (ImageView) convertView.findViewById(R.id.mode_ctb_imageView);
            holder.modeManiaImageView = (ImageView) convertView.findViewById(R.id.mode_mania_imageView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Beatmap beatmap = (Beatmap) getItem(position);
        // The Unicode title is used only if the preference is on and the value is neither empty
        // nor the literal text "null"; otherwise the plain title is shown.
        if (nonEnglish && !TextUtils.isEmpty(beatmap.getTitleUnicode()) && !beatmap.getTitleUnicode().equals("null")) {
            holder.titleTextView.setText(beatmap.getTitleUnicode());
        } else {
            holder.titleTextView.setText(beatmap.getTitle());
        }
        if (nonEnglish && !TextUtils.isEmpty(beatmap.getArtistUnicode()) && !beatmap.getArtistUnicode().equals("null")) {
            holder.artistTextView.setText(beatmap.getArtistUnicode());
        } else {
            holder.artistTextView.setText(beatmap.getArtist());
        }
        holder.idTextView.setText(String.valueOf(beatmap.getId()));
        holder.mapperTextView.setText(beatmap.getCreator());
        // A non-positive bpm blanks the field; "%.0f" rounds, so 174.6 shows as "bpm: 175".
        if (beatmap.getBpm() > 0) {
            holder.bpmTextView.setText(String.format("bpm: %.0f", beatmap.getBpm()));
        } else {
            holder.bpmTextView.setText("");
        }
        // Zero or negative download counts show as an empty label instead of "0".
        holder.downloadsTextView.setText(beatmap.getDownloads() > 0 ? String.valueOf(beatmap.getDownloads()) : "");
        holder.downloadedTextView.setText(beatmap.isDownloaded() ? this.context.getString(R.string.downloaded) : "");
        // All four mode icons are hidden first because a reused row may still show icons from the
        // beatmap it displayed before.
        holder.modeOsuImageView.setVisibility(View.GONE);
        holder.modeTaikoImageView.setVisibility(View.GONE);
        holder.modeCtbImageView.setVisibility(View.GONE);
        holder.modeManiaImageView.setVisibility(View.GONE);
        // Each character of the mode string turns on one icon, so "sm" shows two icons; characters
        // other than s, t, c and m are ignored.
        if (!TextUtils.isEmpty(beatmap.getMode())) {
            char[] modes = beatmap.getMode().toCharArray();
            for (char mode : modes) {
                switch (mode) {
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
        // Reformats the stored timestamp to a short date, e.g. "2017-03-05 12:00:00.000" becomes
        // "2017.03.05"; text that fails to parse leaves the label blank.
        try {
            Date date = parseFormat.parse(beatmap.getDate());
            holder.timeTextView.setText(formatter.format(date));
        } catch (ParseException e) {
            e.printStackTrace();
            holder.timeTextView.setText("");
        }
        // The status value is looked up in Const.BloodCatStatusMap to get the label text.
        holder.rankStatusTextView.setText(Const.BloodCatStatusMap.get(beatmap.getStatus()));
        // Glide loads the thumbnail asynchronously into the reused ImageView.
        Glide.with(context).load(beatmap.getThumbnail()).into(holder.listItemImageView);
        holder.listItemImageView.setAlpha(220);

        // Dims the thumbnail to alpha 80 on press and restores 220 on release or cancel; returning
        // false leaves the event unconsumed so the click listener below still fires.
        holder.listItemImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ImageView view = (ImageView) v;
                Drawable drawable = view.getDrawable();
                if (drawable != null) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            drawable.setAlpha(80);
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            drawable.setAlpha(220);
                            break;
                    }
                }
                return false;
            }
        });

        // Listeners are set on every bind so a recycled row acts on its current beatmap; the cast
        // to Parcelable requires Beatmap to implement it.
        holder.listItemImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(context, "preview");
                Intent intent = new Intent(context, SongPreviewActivity.class);
                intent.putExtra("beatmap", (Parcelable) beatmap);
                context.startActivity(intent);
            }
        });

        // When enabled, every bound row slides in from half the list width to its place over 500
        // ms, overshooting slightly before it settles.
        if (isAnimation) {
            Animation animation = new TranslateAnimation(listWidth / 2, 0, 0, 0);
                    animation.setDuration(500);
                    animation.setInterpolator(context, android.R.anim.overshoot_interpolator);
            convertView.startAnimation(animation);
        }

        return convertView;
    }
}
