/*
 * Shows a paged list of player performance rankings, scraped from an HTML ranking page and
 * optionally limited to one country given in the intent. onRefresh and onLoadMore each cancel any
 * running ParseTask and start a new one. That task reads the mode, country and nextPage fields on
 * a background thread and parses table rows into Performance objects, saving each user id and name
 * in the local database. Back on the UI thread it either replaces or extends the shared data list
 * behind the adapter. The isLoading and nextPage fields gate scroll-triggered loads, and the rows,
 * mode, page and scroll position are carried across recreation in the saved-instance bundle.
 */
package com.myapp.downloader.activity;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.internal.widget.IcsAdapterView;
import com.actionbarsherlock.internal.widget.IcsLinearLayout;
import com.actionbarsherlock.internal.widget.IcsSpinner;
import com.actionbarsherlock.view.MenuItem;
import com.myapp.downloader.R;
import com.myapp.downloader.adapter.PerformanceRankingAdapter;
import com.myapp.downloader.bean.Performance;
import com.myapp.downloader.util.BeatmapDatabase;
import com.myapp.downloader.util.Utils;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class PerformanceRankingActivity extends SherlockFragmentActivity implements SwipeRefreshLayout.OnRefreshListener {

	/**
	 * Index of the selected spinner entry. It is sent as the m query parameter and forwarded to
	 * UserActivity.
	 */
	private int mode;
	private ParseTask task;
	private ArrayList<Performance> data;
	private ListView listView;
	private PerformanceRankingAdapter adapter;
	private SwipeRefreshLayout mSwipeRefreshWidget;
	/**
	 * Next page number to fetch. onRefresh sets it to 1, each successful non-empty page increments
	 * it, and it becomes -1 when paging ends.
	 */
	private int nextPage;
	/**
	 * Country code from the intent. When it is null or empty, the global list is fetched and the
	 * title is left unchanged.
	 */
	private String country;
	private int lastPosition = 0;
	/**
	 * Compiled once in onCreate and reused by every ParseTask to pull the first run of digits out
	 * of a user link.
	 */
	private Pattern pattern;
	private BeatmapDatabase database;
	/**
	 * Set to true when a load starts and back to false in onPostExecute, so scrolling does not
	 * start another load while one is running.
	 */
	private boolean isLoading = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ranking_list);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		MobclickAgent.onEvent(this, "PerformanceRanking");

		country = getIntent().getStringExtra("country");
		if (!TextUtils.isEmpty(country)) {
			// A Locale with an empty language and only the country code yields the localized
			// country name, e.g. "JP" shown as "Japan" in an English locale.
			setTitle(new Locale("", country).getDisplayCountry() + " - " + getResources().getString(R.string.performance_ranking));
		}
		database = new BeatmapDatabase();
		database.openDatabase(this);

		mode = 0;

		mSwipeRefreshWidget = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		mSwipeRefreshWidget.setColorSchemeResources(R.color.color1, R.color.color2, R.color.color3, R.color.color4);
		mSwipeRefreshWidget.setOnRefreshListener(this);

		listView = (ListView) findViewById(R.id.list);
		// These keys must match the ones written in onSaveInstanceState.
		if (savedInstanceState != null) {
			mode = savedInstanceState.getInt("mode", 0);
			lastPosition = savedInstanceState.getInt("position");
			data = savedInstanceState.getParcelableArrayList("data");
			nextPage = savedInstanceState.getInt("nexePage");
		} else {
			data = new ArrayList<Performance>();
		}
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Performance performance = (Performance) parent.getItemAtPosition(position);
				if (performance != null) {
					Intent intent = new Intent(PerformanceRankingActivity.this, UserActivity.class);
					intent.putExtra("userName", performance.getUserName());
					// The current mode is forwarded so the user page opens in the same game mode.
					intent.putExtra("mode", mode);
					startActivity(intent);
				}
			}
		});
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Loads the next page only when no load is running, more pages remain (nextPage is
				// -1 once they run out) and the last visible row is within the last 10. With 50
				// rows this means position 41 or beyond.
				if (!isLoading && nextPage > 0 && view.getLastVisiblePosition() > data.size() - 10) {
					onLoadMore();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			}
		});
		adapter = new PerformanceRankingAdapter(this, data);
		listView.setAdapter(adapter);

		pattern = Pattern.compile("\\d+");

		ActionBar actionBar = getSupportActionBar();
		Context context = actionBar.getThemedContext();
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(context, R.layout.sherlock_spinner_item, getResources().getStringArray(R.array.modes));
		arrayAdapter.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
		final IcsSpinner spinner = new IcsSpinner(this, null, R.attr.actionDropDownStyle);
		spinner.setAdapter(arrayAdapter);
		spinner.setSelection(mode);
		// The listener is attached from a posted runnable, so it does not exist yet when
		// setSelection(mode) runs above. Later picks set the mode and reload from page 1.
		spinner.post(new Runnable() {
			public void run() {
				spinner.setOnItemSelectedListener(new IcsAdapterView.OnItemSelectedListener() {
					public void onItemSelected(IcsAdapterView<?> parent, View v, int position, long id) {
						mode = position;
						onRefresh();
					}

					public void onNothingSelected(IcsAdapterView<?> parent) {
					}
				});
			}
		});
		IcsLinearLayout listNavLayout = (IcsLinearLayout) getLayoutInflater().inflate(R.layout.abs__action_bar_tab_bar_view, null);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(WRAP_CONTENT, MATCH_PARENT);
		params.gravity = Gravity.CENTER;
		listNavLayout.addView(spinner, params);
		listNavLayout.setGravity(Gravity.RIGHT);

		actionBar.setCustomView(listNavLayout, new ActionBar.LayoutParams(Gravity.RIGHT));
		actionBar.setDisplayShowCustomEnabled(true);

		// A fresh start, or a restored but empty list, triggers a full load. Otherwise the
		// restored rows are shown and scrolled to the saved first visible row.
		if (savedInstanceState == null || data.size() == 0) {
			onRefresh();
		} else {
			listView.smoothScrollToPosition(lastPosition);
		}
		Utils.setBackground(this, actionBar);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("mode", mode);
		outState.putParcelableArrayList("data", data);
		// Stores the first visible row, which onCreate scrolls back to.
		outState.putInt("position", listView.getFirstVisiblePosition());
		outState.putInt("nexePage", nextPage);
	}

	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);
		super.onResume();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onRefresh() {
		// Paging restarts at page 1. isRefresh makes onPostExecute clear the old rows before
		// adding the new ones.
		nextPage = 1;
		isLoading = true;
		if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
			// A cancelled AsyncTask calls onCancelled instead of onPostExecute, so only the newest
			// task's rows reach the list.
			task.cancel(true);
		}
		task = new ParseTask();
		task.isRefresh = true;

		task.execute();

	}

	/**
	 * Fetches the page in nextPage. isRefresh stays false, so the result is appended to the
	 * existing rows.
	 */
	public void onLoadMore() {
		isLoading = true;
		if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
			task.cancel(true);
		}
		task = new ParseTask();

		task.execute();

	}

	class ParseTask extends AsyncTask<Void, Void, ArrayList<Performance>> {
		boolean isRefresh = false;

		@Override
		protected void onPreExecute() {
			mSwipeRefreshWidget.post(new Runnable() {
				@Override
				public void run() {
					mSwipeRefreshWidget.setRefreshing(true);
				}
			});
		}

		@Override
		protected ArrayList<Performance> doInBackground(Void... params) {
			// The country parameter is added only when a country is set. For example, mode 0,
			// country "US" and page 3 give the query m=0&c=US&page=3.
			String countryStr = "";
			if (!TextUtils.isEmpty(country)) {
				countryStr = "&c=" + country;
			}
			try {
				Document doc = Jsoup.connect("https://osu.ppy.sh/p/pp/?m=" + mode + countryStr + "&page=" + nextPage).userAgent("Mozilla").get();
				ArrayList<Performance> list = new ArrayList<Performance>();
				Elements elements;
				// Global pages mark player rows by a class starting with "row"; country pages mark
				// them by an onclick starting with document.location=. In both cases only the
				// first beatmapListing table is read.
				if (TextUtils.isEmpty(country)) {
					elements = doc.select("table.beatmapListing").first().select("tr[class^=row]");
				} else {
					elements = doc.select("table.beatmapListing").first().select("tr[onclick^=document.location=]");
				}
				for (Element el : elements) {
					Performance performance = new Performance();
					// Cell layout: 0 rank, 1 flag image and user link, 2 accuracy, 3 play count, 4
					// pp.
					Elements els = el.select("td");
					performance.setRank(els.get(0).text());
					String flag = els.get(1).select("img").first().attr("abs:src");
					// The flag is the last path segment of the image URL with ".gif" removed, e.g.
					// ".../de.gif" gives "de".
					flag = flag.substring(flag.lastIndexOf("/") + 1).replaceAll(".gif", "");
					performance.setFlag(flag);
					performance.setUserName(els.get(1).select("a").first().text());
					String str_url = els.get(1).select("a").first().attr("href");
					// The user id is the first digit run in the link, e.g. "/u/12345" gives 12345.
					// A row whose link has no digits is skipped and not stored.
					Matcher ma = pattern.matcher(str_url);
					if (ma.find()) {
						performance.setUserId(Integer.valueOf(ma.group()));
					} else {
						continue;
					}
					performance.setAccuracy(els.get(2).text());
					performance.setPlayCount(els.get(3).text());
					performance.setPp(els.get(4).text());
					list.add(performance);
					// Runs on the background thread for each kept row, so the database learns
					// every listed player's id and name.
					database.insertUser(performance.getUserId(), performance.getUserName());
				}
				return list;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			} catch (NullPointerException e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(ArrayList<Performance> result) {
			mSwipeRefreshWidget.setRefreshing(false);
			if (result != null) {
				// A refresh replaces the list and scrolls to the top; a load-more result is
				// appended below the existing rows.
				if (isRefresh) {
					listView.smoothScrollToPosition(0);
					data.clear();
				}
				data.addAll(result);
				adapter.notifyDataSetChanged();
				// Paging stops after page 200 or at the first empty page. nextPage -1 blocks
				// further scroll loads.
				if (nextPage == 200 || result.size() == 0) {
					nextPage = -1;
				} else {
					nextPage++;
				}
			} else {
				// On failure the list and nextPage stay as they were, so the next scroll asks for
				// the same page again.
				Toast.makeText(PerformanceRankingActivity.this, getResources().getText(R.string.failed_to_load_data).toString(), Toast.LENGTH_LONG).show();
			}
			isLoading = false;
		}

	}

	@Override
	protected void onDestroy() {
		// Cancelling stops onPostExecute from touching views of a destroyed activity.
		if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
			task.cancel(true);
		}
		super.onDestroy();
	}
}
