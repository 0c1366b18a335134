/*
 * Binds a list of BeatmapTopRank records to rows showing title, pp, weighted pp and time, using a
 * cached ViewHolder per recycled row. The ranking icon is chosen by matching the record's image
 * source text against known file names and using a bundled drawable instead of the remote image.
 */
package com.myapp.downloader.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.myapp.downloader.R;
import com.myapp.downloader.bean.BeatmapTopRank;

import java.util.ArrayList;

public class BestPerformanceAdapter extends BaseAdapter {
    private LayoutInflater mLayoutInflater;
    private ArrayList<BeatmapTopRank> data;
    private Context context;

    public BestPerformanceAdapter(Context context, ArrayList<BeatmapTopRank> data) {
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
        // The row id is the beatmap id of the record.
        return data.get(position).getBeatmapId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Inflates and caches child views only when there is no row to reuse.
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.performance_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.titleTextView = (TextView) convertView.findViewById(R.id.performance_title_textView);
            viewHolder.ppTextView = (TextView) convertView.findViewById(R.id.performance_pp_textView);
            viewHolder.timeTextView = (TextView) convertView.findViewById(R.id.performance_time_textView);
            viewHolder.ppWeightTextView = (TextView) convertView.findViewById(R.id.performance_pp_weight_textView);
            viewHolder.rankingImageView = (ImageView) convertView.findViewById(R.id.performance_imageView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        BeatmapTopRank beatmapTopRank = data.get(position);
        viewHolder.titleTextView.setText(beatmapTopRank.getTitle());
        viewHolder.ppTextView.setText(beatmapTopRank.getPp());
        viewHolder.timeTextView.setText(beatmapTopRank.getTime());
        // The weight text is parsed as HTML, so tags in it become styled spans.
        viewHolder.ppWeightTextView.setText(Html.fromHtml(beatmapTopRank.getWeight()));
        // Falls back to a generic picture icon when the source matches no known rank file.
        int rankingSource = R.drawable.ic_action_picture;
        String source = beatmapTopRank.getImgSource();
        // Checks run in order and the first match wins; "SH_small.png" and "XH_small.png" do not
        // contain "S_small.png" or "X_small.png", so each rank reaches its own branch.
        if (source.contains("A_small.png")) {
            rankingSource = R.drawable.ranking_small_a;
        } else if (source.contains("B_small.png")) {
            rankingSource = R.drawable.ranking_small_b;
        } else if (source.contains("C_small.png")) {
            rankingSource = R.drawable.ranking_small_c;
        } else if (source.contains("D_small.png")) {
            rankingSource = R.drawable.ranking_small_d;
        } else if (source.contains("S_small.png")) {
            rankingSource = R.drawable.ranking_small_s;
        } else if (source.contains("SH_small.png")) {
            rankingSource = R.drawable.ranking_small_sh;
        } else if (source.contains("X_small.png")) {
            rankingSource = R.drawable.ranking_small_x;
        } else if (source.contains("XH_small.png")) {
            rankingSource = R.drawable.ranking_small_xh;
        }
        // The icon is set on every bind so a reused row never keeps the previous rank.
        viewHolder.rankingImageView.setImageResource(rankingSource);
        return convertView;
    }

    static class ViewHolder {
        TextView titleTextView;
        TextView ppTextView;
        TextView ppWeightTextView;
        TextView timeTextView;
        ImageView rankingImageView;
    }
}
