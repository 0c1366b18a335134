/*
 * Lists the users that the hosting UserActivity's database marks as followed. onActivityCreated
 * loads them into userList, binds that list through FollowListAdapter, and wires a tap to search
 * that user by name and a long press to unfollow them. refreshList reloads from the database while
 * keeping the scroll position, and isInList checks names against the in-memory copy. The host must
 * be a UserActivity, and setShowShadow takes effect only if called before the view is created.
 */
package com.myapp.downloader.fragments;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.myapp.downloader.R;
import com.myapp.downloader.activity.UserActivity;
import com.myapp.downloader.adapter.FollowListAdapter;
import com.myapp.downloader.bean.User;

import java.util.ArrayList;

public class FollowListFragment extends ListFragment {
	private UserActivity activity;
	private FollowListAdapter adapter;
	private ArrayList<User> userList;
	private boolean showShadow = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.list, null);
		// Reads showShadow at inflation time, so a later setShowShadow call does not change an
		// existing view.
		if (showShadow) {
			view.findViewById(R.id.shadowImageView).setVisibility(View.VISIBLE);
		}
		
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Throws ClassCastException if the fragment is attached to any activity other than
		// UserActivity.
		activity = (UserActivity) getActivity();
		// userList is the adapter's backing list; removals and refreshes change it in place and
		// then notify the adapter.
		userList = new ArrayList<User>();
		userList.addAll(activity.getDatabase().getFollowUser());
		adapter = new FollowListAdapter(getActivity(), userList);
		setListAdapter(adapter);
		
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				User user = (User) parent.getItemAtPosition(position);

				if (user != null) {
					((UserActivity) getActivity()).searchUser(user.getUserName());
				}
			}
		});
		
		// long press removes the user from the follow list
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				User user = (User) parent.getItemAtPosition(position);

				if (user != null) {
					// Deletes from the database first, then from the shown list; returning true
					// consumes the long press so no tap search fires afterwards.
					activity.getDatabase().unFollowUser(user.getUserId());
					userList.remove(user);
					adapter.notifyDataSetChanged();
					return true;
				}
				return false;
			}
		});
	}

	public void refreshList() {
		// Saves the first visible row and restores it after the reload, so the list stays near
		// where the user had scrolled.
		int pos = getListView().getFirstVisiblePosition();
		userList.clear();
		userList.addAll(activity.getDatabase().getFollowUser());
		adapter.notifyDataSetChanged();
		getListView().setSelection(pos);
	}
	
	/**
	 * Exact, case-sensitive match against the last loaded list, not the database; userList is null
	 * until onActivityCreated has run.
	 */
	public boolean isInList(String userName) {
		for (User user : userList) {
			if (user.getUserName().equals(userName)) {
				return true;
			}
		}
		
		return false;
	}

	public void setShowShadow(boolean showShadow) {
		this.showShadow = showShadow;
	}
}
