/*
 * Binds a list of user Event entries to rows that show the event's HTML text, its date and, when
 * the event refers to a beatmap set, a tappable thumbnail. Rank images inside the HTML are
 * replaced by bundled drawables through an ImageGetter. The same HTML with its img tags removed
 * becomes a plain title. Tapping the thumbnail records an analytics event, builds a Beatmap from
 * the set id and that title, and opens SongPreviewActivity with it. Rows are recycled through a
 * ViewHolder kept in each view's tag.
 */
package com.myapp.downloader.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.myapp.downloader.R;
import com.myapp.downloader.activity.SongPreviewActivity;
import com.myapp.downloader.bean.Beatmap;
import com.myapp.downloader.bean.Event;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class UserEventsAdapter extends BaseAdapter {
    private ArrayList<Event> data;
    private LayoutInflater mLayoutInflater;
    private Context context;

    public UserEventsAdapter(Context context, ArrayList<Event> data) {
        this.context = context;
        this.data = data;
        mLayoutInflater = LayoutInflater.from(context);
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
        // The beatmap id is the row id.
        return data.get(position).getBeatmapId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.event_item, parent, false);
            holder = new ViewHolder();
            holder.textView = (TextView) convertView.findViewById(R.id.eventTextView);
            holder.dateTextView = (TextView) convertView.findViewById(R.id.eventDateTextView);
            holder.imageView = (ImageView) convertView.findViewById(R.id.eventImageView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final Event event = data.get(position);
        // fromHtml asks this getter for a drawable for each img tag it meets; the final null
        // argument supplies no handler for unknown tags.
        holder.textView.setText(Html.fromHtml(event.getDisplayHtml(), new Html.ImageGetter() {
            @Override
            public Drawable getDrawable(String source) {
                Drawable drawable;
                int imgId = 0;
                // Sources are matched by substring, so any path containing a known rank file name
                // maps to the bundled small rank image. No pattern is contained in another; for
                // example "SH_small.png" does not contain "S_small.png".
                if (source.contains("A_small.png")) {
                    imgId = R.drawable.ranking_small_a;
                } else if (source.contains("B_small.png")) {
                    imgId = R.drawable.ranking_small_b;
                } else if (source.contains("C_small.png")) {
                    imgId = R.drawable.ranking_small_c;
                } else if (source.contains("D_small.png")) {
                    imgId = R.drawable.ranking_small_d;
                } else if (source.contains("S_small.png")) {
                    imgId = R.drawable.ranking_small_s;
                } else if (source.contains("SH_small.png")) {
                    imgId = R.drawable.ranking_small_sh;
                } else if (source.contains("X_small.png")) {
                    imgId = R.drawable.ranking_small_x;
                } else if (source.contains("XH_small.png")) {
                    imgId = R.drawable.ranking_small_xh;
                } else return null;
                drawable = context.getResources().getDrawable(imgId);
                // setBounds gives the drawable its natural size; without bounds the image would
                // take up no space in the text.
                if (drawable != null)
                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                return drawable;
            }
        }, null));
        holder.dateTextView.setText(event.getDate());
        // The non-greedy pattern removes each img tag on its own, and the second fromHtml pass
        // turns the rest into plain text, which becomes the preview title.
        final String title = Html.fromHtml(event.getDisplayHtml().replaceAll("<img.+?>", "")).toString();
        // Only a positive set id gets a thumbnail and listeners; otherwise the image view is
        // hidden, so a listener left from a recycled row cannot be reached.
        if (event.getBeatmapSetId() > 0) {
            holder.imageView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Dimming the drawable to alpha 100 on press and restoring 255 on release or
                    // cancel gives touch feedback. Returning false lets the click listener still
                    // receive the touch.
                    Drawable drawable = ((ImageView) v).getDrawable();
                    if (drawable != null) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                drawable.setAlpha(100);
                                break;
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL:
                                drawable.setAlpha(255);
                                break;
                        }
                    }
                    return false;
                }
            });
            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MobclickAgent.onEvent(context, "preview");
                    // Only the set id, thumbnail address and stripped title are filled in on this
                    // Beatmap.
                    Beatmap beatmap = new Beatmap();
                    beatmap.setId(event.getBeatmapSetId());
                    beatmap.setThumbnail("http://b.ppy.sh/thumb/" + event.getBeatmapSetId() + "l.jpg");
                    beatmap.setTitle(title);
                    Intent previewIntent = new Intent(context, SongPreviewActivity.class);
                    // The cast picks the Parcelable overload of putExtra, and the key is beatmap.
                    previewIntent.putExtra("beatmap", (Parcelable) beatmap);
                    context.startActivity(previewIntent);
                }
            });
            holder.imageView.setVisibility(View.VISIBLE);
            // The thumbnail address is built from the set id in the same way as in the click
            // handler.
            Glide.with(context)
                    .load("http://b.ppy.sh/thumb/" + event.getBeatmapSetId() + "l.jpg")
                    .into(holder.imageView);
        } else holder.imageView.setVisibility(View.GONE);
        return convertView;
    }

    static class ViewHolder {
        TextView textView;
        ImageView imageView;
        TextView dateTextView;
    }
}
