/*
 * Backs a ListView of followed players, one android.R.layout.simple_list_item_1 row each with the
 * player's name in text1. The list is held by reference and not copied, so the caller's later adds
 * and removes show once it calls notifyDataSetChanged.
 */
package com.myapp.downloader.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.myapp.downloader.bean.User;

import java.util.ArrayList;

/**
 * One row per followed player, showing the player's name.
 */
public class FollowListAdapter extends BaseAdapter {
    /**
     * The caller's own list; getCount, getItem, getItemId and getView all index into it by row
     * position.
     */
    private ArrayList<User> data;
    private LayoutInflater mLayoutInflater;

    public FollowListAdapter(Context context, ArrayList<User> data) {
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

    /**
     * ListView hands these ids back in item clicks, so a click yields the player's id directly.
     */
    @Override
    public long getItemId(int position) {
        // Row ids are user ids.
        return data.get(position).getUserId();
    }

    /**
     * Reuses the recycled row when there is one and only inflates when convertView is null; the
     * name is set on every call because a reused row still shows another player.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(data.get(position).getUserName());
        return convertView;
    }
}
