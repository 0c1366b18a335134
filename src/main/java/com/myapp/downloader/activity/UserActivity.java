/*
 * Shows one player's profile header and recent events in a list, with a sliding follow-list menu,
 * a game-mode spinner and a player search box. onCreate takes the player name from the intent or
 * the saved default preference, builds the views, then either redraws state saved across
 * recreation or calls onRefresh. Pull-to-refresh, a search submit, a suggestion click and a
 * spinner change all lead to searchUser, which runs GetUserInfoTask. Its onPostExecute stores the
 * loaded player in the user field and refills data, the list behind adapter. Typed search text
 * runs QueryTextTask against the local database to fill the suggestion dropdown.
 */
package com.myapp.downloader.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.internal.widget.IcsAdapterView;
import com.actionbarsherlock.internal.widget.IcsLinearLayout;
import com.actionbarsherlock.internal.widget.IcsSpinner;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.bumptech.glide.Glide;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.myapp.downloader.R;
import com.myapp.downloader.adapter.UserEventsAdapter;
import com.myapp.downloader.bean.Event;
import com.myapp.downloader.bean.User;
import com.myapp.downloader.fragments.FollowListFragment;
import com.myapp.downloader.util.BeatmapDatabase;
import com.myapp.downloader.util.NetConnection;
import com.myapp.downloader.util.Utils;
import com.umeng.analytics.MobclickAgent;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own search-box, suggestion and pull-to-refresh listener, so those callbacks land in
 * onQueryTextSubmit, onQueryTextChange, onSuggestionClick and onRefresh.
 */
public class UserActivity extends SlidingFragmentActivity implements SearchView.OnQueryTextListener, SearchView.OnSuggestionListener,
		SwipeRefreshLayout.OnRefreshListener {
	/**
	 * Name that onRefresh looks up. After each successful load, updateUserInfo overwrites it with
	 * the name the server returned, so later refreshes and the default and follow menu checks use
	 * that spelling.
	 */
	private String userName;
	private SwipeRefreshLayout mSwipeRefreshWidget;
	private ListView listView;
	private ImageView userAvatarImageView;
	private TextView userNameTextView;
	private TextView userPerformanceTextView;
	private TextView userCountryTextView;
	private TextView userIdTextView;
	private TextView userRankedScoreTextView;
	private TextView userAccuracyTextView;
	private TextView userPlayCountTextView;
	private TextView userTotalScoreTextView;
	private TextView userLevelTextView;
	private TextView userCountXTextView;
	private TextView userCountSTextView;
	private TextView userCountATextView;
	private ImageView userCountryImageView;
	private ProgressBar userLevelProgressBar;
	private UserEventsAdapter adapter;
	/**
	 * Backing list shared with adapter. onPostExecute clears and refills it in place rather than
	 * replacing it, so the adapter keeps seeing the same list. It is saved to and restored from
	 * the bundle.
	 */
	private ArrayList<Event> data;
	private View userHead;
	/**
	 * Running profile lookup. searchUser cancels an unfinished one before starting the next, so a
	 * cancelled lookup never reaches onPostExecute and only the latest query updates the screen.
	 */
	private AsyncTask task;
	/**
	 * Running suggestion query. It is replaced on each keystroke and cancelled in onPause.
	 */
	private AsyncTask queryTextTask;
	private BeatmapDatabase database;
	private SearchView searchView;
	private SimpleCursorAdapter simpleCursorAdapter;
	private SlidingMenu menu;
	private FollowListFragment mMenuFragment;
	private String[] modes;
	/**
	 * First visible list row, saved on recreation and scrolled back to when the saved player is
	 * redrawn.
	 */
	private int lastPosition;
	private View countryContainer;
	/**
	 * Game mode index sent to the server as the m parameter; it is also the spinner position.
	 */
	private int mode;
	/**
	 * True when the layout has its own menu_frame, so the follow list is always on screen and does
	 * not slide.
	 */
	private boolean mIsDualPane;
	/**
	 * Player currently shown. It is null until the first successful load, and the menu actions
	 * that need an id do nothing while it is null.
	 */
	private User user;
	private static final String DEFAULT_USER = "demo_player";
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The mode extra defaults to 0. With no userName extra, the saved default_user is used,
		// then DEFAULT_USER.
		userName = getIntent().getStringExtra("userName");
		mode = getIntent().getIntExtra("mode", 0);
		if (userName == null) {
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			userName = sharedPreferences.getString("default_user", DEFAULT_USER);
		}
		setTitle(userName);
		setContentView(R.layout.responsive_user_page);
		// Opened before any task or menu action can reach it through this field or getDatabase.
		database = new BeatmapDatabase();
		database.openDatabase(this);

		// Without menu_frame in the layout, the follow list goes into a behind view that swipes
		// in. Otherwise the list is already embedded, so the sliding menu gets an empty
		// placeholder view and sliding is switched off.
		if (findViewById(R.id.menu_frame) == null) {
			setBehindContentView(R.layout.menu_frame);
			getSlidingMenu().setSlidingEnabled(true);
			getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
			mIsDualPane = false;
		} else {
			// add a dummy view
			View v = new View(this);
			setBehindContentView(v);
			getSlidingMenu().setSlidingEnabled(false);
			getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
			mIsDualPane = true;
		}

		// Only a fresh start creates the fragment. After recreation the fragment manager has
		// restored it, so it is looked up instead, and data, user, mode and position come from the
		// bundle written in onSaveInstanceState.
		if (savedInstanceState == null) {
			FragmentTransaction t = getSupportFragmentManager().beginTransaction();
			mMenuFragment = new FollowListFragment();
			if (mIsDualPane) {
				mMenuFragment.setShowShadow(true);
			}
			t.replace(R.id.menu_frame, mMenuFragment);
			t.commit();
			// data must be non-null before the adapter is built below.
			data = new ArrayList<Event>();
		} else {
			mMenuFragment = (FollowListFragment) getSupportFragmentManager().findFragmentById(R.id.menu_frame);
			if (mIsDualPane) {
				savedInstanceState.putBoolean("SlidingActivityHelper.open", false);
				mMenuFragment.setShowShadow(true);
			}
			data = savedInstanceState.getParcelableArrayList("data");
			user = savedInstanceState.getParcelable("user");
			mode = savedInstanceState.getInt("mode", 0);
			lastPosition = savedInstanceState.getInt("position", 0);
		}
		// customize the SlidingMenu
		menu = getSlidingMenu();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		menu.setShadowWidthRes(R.dimen.shadow_width);
		menu.setShadowDrawable(R.drawable.shadow);
		menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		menu.setFadeDegree(0.35f);
		setSlidingActionBarEnabled(false);
		menu.setBehindScrollScale(0);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// The header is hidden until updateUserInfo fills it, so an empty profile is not shown
		// while the first load runs.
		userHead = getLayoutInflater().inflate(R.layout.user_info, null);
		userAvatarImageView = (ImageView) userHead.findViewById(R.id.userAvatarImageView);
		userNameTextView = (TextView) userHead.findViewById(R.id.userNameTextView);
		userPerformanceTextView = (TextView) userHead.findViewById(R.id.userPerformanceTextView);
		countryContainer = userHead.findViewById(R.id.userCountryContainer);
		userCountryTextView = (TextView) userHead.findViewById(R.id.userCountryTextView);
		userCountryImageView = (ImageView) userHead.findViewById(R.id.userCountryImageView);
		userIdTextView = (TextView) userHead.findViewById(R.id.userIdTextView);
		userRankedScoreTextView = (TextView) userHead.findViewById(R.id.userRankedScoreTextView);
		userAccuracyTextView = (TextView) userHead.findViewById(R.id.userAccuracyTextView);
		userPlayCountTextView = (TextView) userHead.findViewById(R.id.userPlayCountTextView);
		userTotalScoreTextView = (TextView) userHead.findViewById(R.id.userTotalScoreTextView);
		userLevelTextView = (TextView) userHead.findViewById(R.id.userLevelTextView);
		userCountXTextView = (TextView) userHead.findViewById(R.id.userCountXTextView);
		userCountSTextView = (TextView) userHead.findViewById(R.id.userCountSTextView);
		userCountATextView = (TextView) userHead.findViewById(R.id.userCountATextView);
		userLevelProgressBar = (ProgressBar) userHead.findViewById(R.id.userLevelProgressBar);

		mSwipeRefreshWidget = (SwipeRefreshLayout) findViewById(R.id.user_swipe_refresh_widget);
		mSwipeRefreshWidget.setColorSchemeResources(R.color.color1, R.color.color2, R.color.color3, R.color.color4);
		mSwipeRefreshWidget.setOnRefreshListener(this);

		listView = (ListView) findViewById(R.id.list);
		// The header is added before setAdapter; older Android versions reject addHeaderView once
		// an adapter is set.
		listView.addHeaderView(userHead);
		userHead.setVisibility(View.GONE);
		adapter = new UserEventsAdapter(this, data);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 is the header, whose item is null, so the null check ignores taps on
				// it. Events without a positive beatmap id open nothing.
				Event event = (Event) parent.getItemAtPosition(position);
				if (event != null && event.getBeatmapId() > 0) {
					Intent intent = new Intent(UserActivity.this, DifficultyActivity.class);
					intent.putExtra("beatmapSetId", event.getBeatmapSetId());
					startActivity(intent);
				}
			}
		});
		ActionBar actionBar = getSupportActionBar();
		Context themedContext = actionBar.getThemedContext();
		// Spinner labels come from the modes array; a label's index is the mode value sent to the
		// server.
		modes = getResources().getStringArray(R.array.modes);
		final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(themedContext, R.layout.sherlock_spinner_item, modes);
		arrayAdapter.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
		final IcsSpinner spinner = new IcsSpinner(this, null, R.attr.actionDropDownStyle);
		spinner.setAdapter(arrayAdapter);
		// The intent or restored mode is selected before any listener exists.
		spinner.setSelection(mode);
		// attach the listener later so the initial selection does not trigger a refresh
		spinner.post(new Runnable() {
			@Override
			public void run() {
				spinner.setOnItemSelectedListener(new IcsAdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(IcsAdapterView<?> adapterView, View view, int position, long id) {
						// Changing the mode reloads the same player in the new mode.
						mode = position;
						onRefresh();
					}

					@Override
					public void onNothingSelected(IcsAdapterView<?> adapterView) {

					}
				});
			}
		});

		final IcsLinearLayout listNavLayout = (IcsLinearLayout) this.getLayoutInflater().inflate(R.layout.abs__action_bar_tab_bar_view, null);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		params.gravity = Gravity.CENTER;
		listNavLayout.addView(spinner, params);

		listNavLayout.setGravity(Gravity.RIGHT);

		// Set up the ActionBar
		actionBar.setCustomView(listNavLayout, new ActionBar.LayoutParams(Gravity.RIGHT));
		actionBar.setDisplayShowCustomEnabled(true);
		// After recreation with a loaded player, the screen is redrawn from saved state with no
		// network call. A first start, or a recreation before any load succeeded, fetches instead.
		if(savedInstanceState != null && user != null){
			updateUserInfo();
			listView.smoothScrollToPosition(lastPosition);
		} else {
			onRefresh();
		}
		Utils.setBackground(this, getSupportActionBar());

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelableArrayList("data", data);
		outState.putParcelable("user", user);
		// Stores the first visible row, which onCreate later passes to smoothScrollToPosition.
		outState.putInt("position", listView.getFirstVisiblePosition());
		outState.putInt("mode", mode);
	}

	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
		// Only the suggestion query stops on pause; the profile lookup keeps running until
		// onDestroy.
		if (queryTextTask != null && queryTextTask.getStatus() != Status.FINISHED) {
			queryTextTask.cancel(true);
		}
	}

	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		if (task != null && task.getStatus() != Status.FINISHED) {
			task.cancel(true);
		}
		super.onDestroy();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// The set-default item shows only when the shown player is not already the saved default,
		// and the follow item only when the player is not in the follow list. Both stay hidden
		// below Gingerbread.
		menu.findItem(R.id.user_default)
				.setVisible(Utils.hasGingerbread() && !userName.equals(sharedPreferences.getString("default_user", DEFAULT_USER)));
		menu.findItem(R.id.user_follow).setVisible(Utils.hasGingerbread() && !mMenuFragment.isInList(userName));
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Always true here, so the inverse search icon is used.
		boolean isLight = true;

        searchView = new SearchView(getSupportActionBar().getThemedContext());
		searchView.setQueryHint(getResources().getString(R.string.search_hints_player));
		searchView.setOnQueryTextListener(this);
		searchView.setOnSuggestionListener(this);
		// Suggestion rows bind the cursor's user column to text1. The adapter starts without a
		// cursor until QueryTextTask supplies one.
		final String[] from = new String[] { "user" };
		final int[] to = new int[] { android.R.id.text1 };
		simpleCursorAdapter = new SimpleCursorAdapter(getBaseContext(), android.R.layout.simple_list_item_1, null, from, to, 0);
		searchView.setSuggestionsAdapter(simpleCursorAdapter);
        menu.add("Search").setIcon(isLight ? R.drawable.ic_search_inverse : R.drawable.abs__ic_search)
                .setActionView(searchView).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM|MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        getSupportMenuInflater().inflate(R.menu.user_menu, menu);
        return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// A blank or whitespace-only query starts no search but is still reported as handled.
		if (query.trim().length() != 0) {
			if (searchView != null) {
				searchView.clearFocus();
			}
			searchUser(query);
			return true;
		}
		return true;
	}

	public void searchUser(String query) {
		// Closes the sliding menu first so the loaded profile is visible.
		if (menu.isMenuShowing()) {
			toggle();
		}
		if (task != null && task.getStatus() != Status.FINISHED) {
			task.cancel(true);
		}
		// From Honeycomb on, execute() runs tasks one at a time on a shared serial executor; the
		// thread pool lets this lookup run alongside other tasks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task = new GetUserInfoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, query);
		} else {
			task = new GetUserInfoTask().execute(query);
		}
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Old suggestions are cleared on every keystroke, so blank text leaves the dropdown empty
		// and returns false.
		simpleCursorAdapter.changeCursor(null);
		if (newText == null || newText.trim().length() == 0) {
			return false;
		}
		if (queryTextTask != null && queryTextTask.getStatus() != Status.FINISHED) {
			queryTextTask.cancel(true);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			queryTextTask = new QueryTextTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, newText);
		} else {
			queryTextTask = new QueryTextTask().execute(newText);
		}
		return true;
	}

	@Override
	public boolean onSuggestionSelect(int position) {
		return false;
	}

	@Override
	public boolean onSuggestionClick(int position) {
		SQLiteCursor cursor = (SQLiteCursor) searchView.getSuggestionsAdapter().getItem(position);
		int indexColumnSuggestion = cursor.getColumnIndex("user");
		// Passing true submits the query, which runs onQueryTextSubmit and then searchUser with
		// the chosen name.
		searchView.setQuery(cursor.getString(indexColumnSuggestion), true);
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return handled;
		// Best performance and first place ranks open the same activity with the same extras,
		// differing only in the type extra, BP or #1.
		case R.id.user_Best_Performance:
			if (user != null) {
				Intent bpIntent = new Intent(this, BestPerformanceActivity.class);
				bpIntent.putExtra("userId", user.getUserId());
				bpIntent.putExtra("userName", user.getUserName());
				bpIntent.putExtra("mode", mode);
				bpIntent.putExtra("type", "BP");
				startActivity(bpIntent);
			}
			break;
		case R.id.user_First_Place_Ranks:
			if (user != null) {
				Intent intent = new Intent(this, BestPerformanceActivity.class);
				intent.putExtra("userId", user.getUserId());
				intent.putExtra("userName", user.getUserName());
				intent.putExtra("mode", mode);
				intent.putExtra("type", "#1");
				startActivity(intent);
			}
			break;
		case R.id.user_default:
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString("default_user", userName);
			// commit writes the preference synchronously, so the next onPrepareOptionsMenu reads
			// the new default.
			editor.commit();
			Toast.makeText(this, getResources().getString(R.string.set_default_player) + " " + userName, Toast.LENGTH_LONG).show();
			break;
		case R.id.user_follow:
			if (user != null) {
				// Saves the follow in the database, refreshes the menu fragment's list, and
				// invalidates the menu so the follow item hides.
				database.followUser(user.getUserId(), user.getUserName());
				mMenuFragment.refreshList();
				Toast.makeText(this, getResources().getString(R.string.added_to_follow_list), Toast.LENGTH_LONG).show();
				invalidateOptionsMenu();
			}
			break;
		default:
			break;
		}
		handled = super.onOptionsItemSelected(item);
		return handled;
	}

	class QueryTextTask extends AsyncTask<String, Void, Cursor> {

		@Override
		protected Cursor doInBackground(String... params) {
			// The database query runs off the main thread; the cursor reaches the adapter in
			// onPostExecute.
			return database.getUserSuggestions(params[0]);
		}

		@Override
		protected void onPostExecute(Cursor cursor) {
			// An empty cursor becomes null, so no empty suggestion popup appears. changeCursor closes
			// the cursor it replaces.
			if (cursor.getCount() > 0) {
				simpleCursorAdapter.changeCursor(cursor);
			} else {
				simpleCursorAdapter.changeCursor(null);
				cursor.close();
			}
		}

		@Override
		protected void onCancelled(Cursor cursor) {
			if (cursor != null) {
				cursor.close();
			}
		}

	}

	class GetUserInfoTask extends AsyncTask<String, Void, ArrayList<Event>> {
		/**
		 * Error text set in the background and shown as a toast when the result is null.
		 */
		String msg;
		/** The loaded player, handed to the screen in onPostExecute, so a cancelled search changes nothing. */
		User user;

		@Override
		protected void onPreExecute() {
			// Turns on the refresh indicator; onPostExecute turns it off on both success and
			// failure.
			mSwipeRefreshWidget.post(new Runnable() {

				@Override
				public void run() {
					mSwipeRefreshWidget.setRefreshing(true);
				}
			});
		}

		@Override
		protected ArrayList<Event> doInBackground(String... params) {
			String uName = params[0];
			// The name is encoded before it is put into the query string.
			uName = Utils.encodeString(uName);
			// The request carries the current mode and asks for events from the last 31 days.
			String url = "https://osu.ppy.sh/api/get_user?k=YOUR_API_KEY&u=" + uName + "&m=" + mode
					+ "&type=string&event_days=31";
			ArrayList<Event> eventArrayList = new ArrayList<Event>();
			try {
				JSONArray array = new JSONArray(NetConnection.requestByHttpGet(url));
				// An empty array means no such player. Returning null leads onPostExecute to show
				// msg.
				if (array.length() == 0) {
					msg = getResources().getText(R.string.user_not_found).toString();
					return null;
				}
				// Only the first match is used. Missing numeric fields become 0 and missing
				// decimals 0.0.
				JSONObject item = array.getJSONObject(0);
				User user = new User();
				user.setUserId(item.optInt("user_id"));
				user.setUserName(item.optString("username", ""));
				user.setCount300(item.optInt("count300"));
				user.setCount100(item.optInt("count100"));
				user.setCount50(item.optInt("count50"));
				user.setPlaycount(item.optInt("playcount"));
				user.setRankedScore(item.optLong("ranked_score"));
				user.setTotalScore(item.optLong("total_score"));
				user.setPpRank(item.optInt("pp_rank"));
				user.setLevel(item.optDouble("level", 0.0));
				user.setPpRaw(item.optDouble("pp_raw", 0.0));
				user.setAccuracy(item.optDouble("accuracy", 0.0));
				user.setCountRankSS(item.optInt("count_rank_ss"));
				user.setCountRankS(item.optInt("count_rank_s"));
				user.setCountRankA(item.optInt("count_rank_a"));
				user.setCountry(item.optString("country"));
				// The player is recorded in the local database before the events are parsed, so it
				// stays recorded even if parsing then fails.
				database.insertUser(user.getUserId(), user.getUserName());
				// getJSONArray throws when events is missing, which sends the whole load to the
				// catch block.
				JSONArray jsonArray = item.getJSONArray("events");
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					Event event = new Event();
					event.setDisplayHtml(jsonObject.optString("display_html"));
					event.setBeatmapId(jsonObject.optInt("beatmap_id"));
					event.setBeatmapSetId(jsonObject.optInt("beatmapset_id"));
					event.setDate(jsonObject.optString("date"));
					event.setEpicfactor(jsonObject.optInt("epicfactor"));
					eventArrayList.add(event);
				}
				// Only a whole answer replaces the shown player.
				GetUserInfoTask.this.user = user;
			} catch (Exception e) {
				// Any exception, from the network or from parsing, gives a null list and the
				// load-failure message.
				eventArrayList = null;
				e.printStackTrace();
				msg = getResources().getText(R.string.failed_to_load_data).toString();
			}
			return eventArrayList;
		}

		@Override
		protected void onPostExecute(ArrayList<Event> list) {
			mSwipeRefreshWidget.setRefreshing(false);
			if(list != null){
				MobclickAgent.onEvent(UserActivity.this, "UserPage");
				// The activity's player is replaced only here, on the main thread, after a
				// complete load.
				UserActivity.this.user = user;
				updateUserInfo();
				// data is refilled in place so the adapter's list stays the same object.
				data.clear();
				data.addAll(list);
				adapter.notifyDataSetChanged();
				listView.smoothScrollToPosition(0);
			} else {
				Toast.makeText(UserActivity.this, msg, Toast.LENGTH_LONG).show();
			}
			// The menu is rebuilt so the default and follow items reflect the new userName on both
			// paths.
			invalidateOptionsMenu();
		}

	}

	@Override
	public void onRefresh() {
		// Reloads the current userName in the current mode.
		searchUser(userName);
	}

	/**
	 * Requires user to be non-null; the two callers set it or check it first.
	 */
	private void updateUserInfo(){
		userName = user.getUserName();
		setTitle(userName);
		userHead.setVisibility(View.VISIBLE);
		// The avatar address is built from the user id and Utils.avatarTimestamp().
		Glide.with(this).load("http://a.ppy.sh/" + user.getUserId() + "_" + Utils.avatarTimestamp() + ".png").into(userAvatarImageView);
		userNameTextView.setText(user.getUserName());
		// For example, 1234.5 pp and rank 678 give "1234.5pp (#678)".
		userPerformanceTextView.setText(user.getPpRaw() + "pp (#" + user.getPpRank() + ")");
		// Country code JP gives the name flag_jp. A result of -1 means no such drawable, so the
		// flag is cleared and no click listener is set.
		int id = Utils.getResId("flag_" + user.getCountry().toLowerCase(), R.drawable.class);
		if (id != -1) {
			userCountryImageView.setImageResource(id);
			countryContainer.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(UserActivity.this, PerformanceRankingActivity.class);
					intent.putExtra("country", user.getCountry());
					startActivity(intent);
				}
			});
		} else {
			userCountryImageView.setImageResource(android.R.color.transparent);
		}
		// A Locale with an empty language turns the country code into its display name, for
		// example JP into Japan.
		userCountryTextView.setText(new Locale("", user.getCountry()).getDisplayCountry());
		userIdTextView.setText("ID: " + user.getUserId());
		// US grouping formats 1234567 as 1,234,567.
		userRankedScoreTextView.setText(NumberFormat.getNumberInstance(Locale.US).format(user.getRankedScore()));
		// Four decimals, for example 98.76543 gives 98.7654%.
		userAccuracyTextView.setText(String.format("%.4f%%", user.getAccuracy()));
		userPlayCountTextView.setText(NumberFormat.getNumberInstance(Locale.US).format(user.getPlaycount()));
		userTotalScoreTextView.setText(NumberFormat.getNumberInstance(Locale.US).format(user.getTotalScore()));
		// Level 57.25 gives the text 57 and progress (0.25 * 100) = 25, the share of the way to
		// the next level.
		int currentLevel = (int) Math.floor(user.getLevel());
		userLevelTextView.setText(String.valueOf(currentLevel));
		userLevelProgressBar = (ProgressBar) userHead.findViewById(R.id.userLevelProgressBar);
		userLevelProgressBar.setProgress((int) ((user.getLevel() - currentLevel) * 100));
		userCountXTextView.setText(String.valueOf(user.getCountRankSS()));
		userCountSTextView.setText(String.valueOf(user.getCountRankS()));
		userCountATextView.setText(String.valueOf(user.getCountRankA()));
	}
	
	/**
	 * Returns the database opened in onCreate.
	 */
	public BeatmapDatabase getDatabase(){
		return database;
	}
}
