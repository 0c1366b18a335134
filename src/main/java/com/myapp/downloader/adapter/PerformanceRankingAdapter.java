/*
 * Binds a list of Performance ranking entries to rows showing rank, user name, accuracy, play
 * count, pp and a country flag. Rows are recycled through a ViewHolder kept in each view's tag.
 * The flag image is looked up by name among the drawable resources, and a tap on a found flag
 * opens PerformanceRankingActivity for that country.
 */
package com.myapp.downloader.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.myapp.downloader.R;
import com.myapp.downloader.activity.PerformanceRankingActivity;
import com.myapp.downloader.bean.Performance;
import com.myapp.downloader.util.Utils;

import java.util.ArrayList;

public class PerformanceRankingAdapter extends BaseAdapter {
    private ArrayList<Performance> data;
    private LayoutInflater mLayoutInflater;
    private Context context;

    public PerformanceRankingAdapter(Context context, ArrayList<Performance> data) {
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
        // The user id serves as the row id.
        return data.get(position).getUserId();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.ranking_item, parent, false);
            holder = new ViewHolder();
            holder.rankTextView = (TextView) convertView.findViewById(R.id.ranking_rank_textView);
            holder.userNameTextView = (TextView) convertView.findViewById(R.id.ranking_name_textView);
            holder.accuracyTextView = (TextView) convertView.findViewById(R.id.ranking_accuracy_textView);
            holder.playCountTextView = (TextView) convertView.findViewById(R.id.ranking_play_count_textView);
            holder.ppTextView = (TextView) convertView.findViewById(R.id.ranking_pp_textView);
            holder.flagImageView = (ImageView) convertView.findViewById(R.id.ranking_flag_imageView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final Performance performance = data.get(position);
        holder.rankTextView.setText(performance.getRank());
        holder.userNameTextView.setText(performance.getUserName());
        holder.accuracyTextView.setText(performance.getAccuracy());
        holder.playCountTextView.setText(performance.getPlayCount());
        holder.ppTextView.setText(performance.getPp());
        // The resource name is "flag_" followed by the entry's flag code, and the code treats -1
        // as meaning no such drawable exists.
        int flag = Utils.getResId("flag_" + performance.getFlag(), R.drawable.class);
        if (flag != -1) {
            holder.flagImageView.setImageResource(flag);
            // A new listener is attached on each bind, so a recycled row never opens the previous
            // entry's country.
            holder.flagImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, PerformanceRankingActivity.class);
                    // The flag code is passed upper-cased under the extra key country.
                    intent.putExtra("country", performance.getFlag().toUpperCase());
                    context.startActivity(intent);
                }
            });
        } else {
            // Clearing both the image and the listener matters for recycled rows; otherwise a row
            // with an unknown flag would keep showing and opening the flag of the entry it last
            // displayed.
            holder.flagImageView.setImageResource(android.R.color.transparent);
            holder.flagImageView.setOnClickListener(null);
        }
        return convertView;
    }

    static class ViewHolder {
        TextView rankTextView;
        TextView userNameTextView;
        TextView playCountTextView;
        TextView accuracyTextView;
        TextView ppTextView;
        ImageView flagImageView;
    }
}
