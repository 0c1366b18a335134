/*
 * Shows the top scores for one beatmap, fetched as JSON from a web API, with the beatmap id, mode
 * and title parts taken from the launching intent. onRefresh runs at startup, on swipe and on a
 * mode change. It cancels any running GetScoresTask and starts a new one. That task reads the
 * current mode, turns each JSON object into a Score and saves the user id and name in the local
 * database. On success it replaces the whole data list shown by ScoreListAdapter. Nothing is paged
 * or saved in the instance bundle, so each new instance fetches again.
 */
package com.myapp.downloader.activity;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.View;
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
import com.myapp.downloader.adapter.ScoreListAdapter;
import com.myapp.downloader.bean.Score;
import com.myapp.downloader.util.BeatmapDatabase;
import com.myapp.downloader.util.NetConnection;
import com.myapp.downloader.util.Utils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScoresActivity extends SherlockFragmentActivity implements SwipeRefreshLayout.OnRefreshListener {

	private ListView listView;
	private ArrayList<Score> data;
	/**
	 * Taken from the intent, or -1 when the extra is absent. It is sent as the b query parameter.
	 */
	private int beatmapId;
	private String[] modes;
	private ScoreListAdapter adapter;
	private int mode;
	private String title, difficulty;
	/**
	 * Held as a raw AsyncTask so it can take the return value of both executeOnExecutor and
	 * execute. This is why onRefresh suppresses unchecked warnings.
	 */
	private AsyncTask task;
	private SwipeRefreshLayout mSwipeRefreshWidget;
	private BeatmapDatabase database;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onEvent(this, "Ranking");

		beatmapId = getIntent().getIntExtra("beatmapId", -1);
		mode = getIntent().getIntExtra("mode", 0);
		title = getIntent().getStringExtra("title");
		difficulty = getIntent().getStringExtra("difficulty");
		// The title reads "title(difficulty)" only when both extras are present; otherwise the
		// generic global ranking string is used.
		if (title != null && difficulty != null) {
			setTitle(title + "(" + difficulty + ")");
		} else {
			setTitle(R.string.global_ranking);
		}

		setContentView(R.layout.score_list);
		database = new BeatmapDatabase();
		database.openDatabase(this);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mSwipeRefreshWidget = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		mSwipeRefreshWidget.setColorSchemeResources(R.color.color1, R.color.color2, R.color.color3, R.color.color4);
		mSwipeRefreshWidget.setOnRefreshListener(this);

		listView = (ListView) findViewById(R.id.list);
		data = new ArrayList<Score>();
		adapter = new ScoreListAdapter(this, data);
		// The adapter receives the mode here and again on every spinner change, before the reload
		// starts.
		adapter.setMode(mode);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Score score = (Score) parent.getItemAtPosition(position);
				if (score != null) {
					Intent intent = new Intent(ScoresActivity.this, UserActivity.class);
					intent.putExtra("userName", score.getUserName());
					intent.putExtra("mode", mode);
					startActivity(intent);
				}
			}
		});
		// top switcher
		ActionBar actionBar = getSupportActionBar();
		Context context = actionBar.getThemedContext();
		modes = getResources().getStringArray(R.array.modes);
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(context, R.layout.sherlock_spinner_item, modes);
		arrayAdapter.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
		final IcsSpinner spinner = new IcsSpinner(this, null, R.attr.actionDropDownStyle);
		spinner.setAdapter(arrayAdapter);
		spinner.setSelection(mode);
		// The listener is added from a posted runnable, after setSelection(mode) above. A pick
		// updates mode, tells the adapter and refetches.
		spinner.post(new Runnable() {
			public void run() {
				spinner.setOnItemSelectedListener(new IcsAdapterView.OnItemSelectedListener() {
					public void onItemSelected(IcsAdapterView<?> parent, View v, int position, long id) {
						mode = position;
						adapter.setMode(mode);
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
		// The first fetch starts once the list, adapter and spinner are set up.
		onRefresh();
		Utils.setBackground(this, actionBar);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onRefresh() {
		if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
			task.cancel(true);
		}
		// From Honeycomb on, the thread-pool executor lets this task run alongside other
		// AsyncTasks instead of queuing on the default serial executor. Older versions use plain
		// execute.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task = new GetScoresTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(beatmapId));
		} else {
			task = new GetScoresTask().execute(String.valueOf(beatmapId));
		}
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

	class GetScoresTask extends AsyncTask<String, Void, ArrayList<Score>> {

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
		protected ArrayList<Score> doInBackground(String... params) {
			// The beatmap id goes in as b and the current mode as m, read at the moment the task
			// runs.
			String url = "https://osu.ppy.sh/api/get_scores?k=YOUR_API_KEY&b=" + params[0] + "&m=" + mode;
			ArrayList<Score> list = new ArrayList<Score>();
			try {
				// The response must parse as a JSON array. Each element must hold every field read
				// below, or the matching get call throws.
				JSONArray arr = new JSONArray(NetConnection.requestByHttpGet(url));
				for (int i = 0; i < arr.length(); i++) {
					JSONObject object = arr.getJSONObject(i);
					Score score = new Score();
					score.setScore(object.getLong("score"));
					score.setUserName(object.getString("username"));
					score.setMaxcombo(object.getInt("maxcombo"));
					score.setCount50(object.getInt("count50"));
					score.setCount100(object.getInt("count100"));
					score.setCount300(object.getInt("count300"));
					score.setCountmiss(object.getInt("countmiss"));
					score.setCountkatu(object.getInt("countkatu"));
					score.setCountgeki(object.getInt("countgeki"));
					score.setPerfect(object.getInt("perfect"));
					score.setEnabledMods(object.getInt("enabled_mods"));
					score.setUserId(object.getInt("user_id"));
					score.setDate(object.getString("date"));
					score.setRank(object.getString("rank"));
					list.add(score);
					database.insertUser(score.getUserId(), score.getUserName());
				}
			} catch (Exception e) {
				list = null;
				e.printStackTrace();
			}
			return list;
		}

		@Override
		protected void onPostExecute(ArrayList<Score> result) {
			mSwipeRefreshWidget.setRefreshing(false);
			if (result != null) {
				// A success replaces all rows, even when the array is empty, and scrolls back to
				// the top.
				data.clear();
				data.addAll(result);
				adapter.notifyDataSetChanged();
				listView.smoothScrollToPosition(0);
			} else {
				Toast.makeText(ScoresActivity.this, getResources().getText(R.string.failed_to_load_data).toString(), Toast.LENGTH_LONG).show();
			}

		}

	}

	@Override
	protected void onDestroy() {
		// Cancelling means onPostExecute does not run against views of a destroyed activity.
		if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
			task.cancel(true);
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		// The action-bar home button closes this screen.
		case android.R.id.home:
			finish();
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
}
