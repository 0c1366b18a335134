/*
 * Shows one user's best-performance or first-place scores for one game mode, scraped page by page
 * from the game's public profile pages. onCreate reads the user, mode and list type from the
 * intent and starts a refresh. Each ParseTask downloads one page on a background thread, parses
 * its score blocks into BeatmapTopRank rows and appends them to the list the adapter shows. The
 * scroll listener, the refresh gesture and the task share the page counter, the isLoading flag and
 * the data list, and each new request cancels the task before it, so one task runs at a time.
 */
package com.myapp.downloader.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.myapp.downloader.R;
import com.myapp.downloader.adapter.BestPerformanceAdapter;
import com.myapp.downloader.bean.BeatmapTopRank;
import com.myapp.downloader.util.Utils;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class BestPerformanceActivity extends SherlockActivity implements SwipeRefreshLayout.OnRefreshListener {
    private SwipeRefreshLayout mSwipeRefreshWidget;
    private ListView listView;
    private int userId;
    private String userName;
    private boolean isBP;
    /**
     * Index into the modes string array for the title, and also the mode number sent with each
     * request.
     */
    private int mode;
    /**
     * Next page to request. A refresh resets it to 0, each non-empty page raises it by one, and an
     * empty page sets it to -1, which stops loading on scroll.
     */
    private int page;
    /**
     * Query name that carries the page number; it differs between the two list types.
     */
    private String pageParameter;
    /**
     * The one task in flight, if any; a new request cancels it before replacing it.
     */
    private ParseTask task;
    /**
     * Reads the timestamp text from the page, which includes a zone name; formatter then writes it
     * to the minute in the device's default zone.
     */
    private SimpleDateFormat parseFormat;
    private SimpleDateFormat formatter;
    private BestPerformanceAdapter adapter;
    private ArrayList<BeatmapTopRank> data;
    /**
     * True from the moment a request starts until its task finishes, so scrolling does not start a
     * second page while one is loading.
     */
    private boolean isLoading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.best_performance_list);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Intent intent = getIntent();
        userId = intent.getIntExtra("userId", 0);
        userName = intent.getStringExtra("userName");
        mode = intent.getIntExtra("mode", 0);
        // Any type other than BP shows first-place ranks.
        isBP = intent.getStringExtra("type").equals("BP");
        String modeStr = getResources().getStringArray(R.array.modes)[mode];

        if(isBP) {
            setTitle(userName + " - " + getResources().getString(R.string.Best_Performance) + "(" + modeStr + ")");
            pageParameter = "pp";
            MobclickAgent.onEvent(this, "BestPerformance");
        }
        else {
            setTitle(userName + " - " + getResources().getString(R.string.First_Place_Ranks) + "(" + modeStr + ")");
            pageParameter = "p";
            MobclickAgent.onEvent(this, "FirstPlace");
        }

        mSwipeRefreshWidget = (SwipeRefreshLayout) findViewById(R.id.ptr_swipe);
        mSwipeRefreshWidget.setColorSchemeResources(
                R.color.color1,
                R.color.color2,
                R.color.color3,
                R.color.color4
        );
        mSwipeRefreshWidget.setOnRefreshListener(this);

        listView = (ListView) findViewById(R.id.mainListView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each row opens its beatmap link, stored as an absolute address, in whatever app
                // handles web links.
                BeatmapTopRank beatmapTopRank = (BeatmapTopRank) parent.getItemAtPosition(position);
                if (beatmapTopRank != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(beatmapTopRank.getLink()));
                    startActivity(intent);
                }
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            // Runs only when scrolling starts or stops, not for every scrolled pixel. For example,
            // with 50 rows loaded, a last visible position of 41 or more asks for the next page.
            // The page > 0 check blocks this before the first page arrives and after an empty
            // page.
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // load the next page when the list is scrolled near its end
                if (!isLoading && page > 0 && view.getLastVisiblePosition() > data.size() - 10) {
                    onLoadMore();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        // The task adds to this list and then calls notifyDataSetChanged on the adapter built over
        // it.
        data = new ArrayList<>();
        adapter = new BestPerformanceAdapter(this, data);
        listView.setAdapter(adapter);

        parseFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss zzz");
        formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // The first page loads as soon as the views are set up, without the user having to pull.
        onRefresh();
        Utils.setBackground(this, getSupportActionBar());
    }

    @Override
    protected void onPause() {
        // Analytics session tracking, paired with the call in onResume.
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
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home: {
                finish();
                result = true;
                break;
            }
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onRefresh() {
        // A refresh starts over from page 0. The task's isRefresh flag makes it clear the old rows
        // only once the new page has arrived, so a failed refresh leaves them showing.
        page = 0;
        isLoading = true;
        // A cancelled AsyncTask never reaches onPostExecute, so isLoading, already set above, is
        // cleared only by the replacement task.
        if(task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
            task.cancel(true);
        }
        task = new ParseTask();
        task.isRefresh = true;
        task.execute();
    }

    public void onLoadMore() {
        // Loads the page held in page onto the end of the list; unlike onRefresh it keeps the old
        // rows.
        isLoading = true;
        if(task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
            task.cancel(true);
        }
        task = new ParseTask();
        task.execute();
    }

    class ParseTask extends AsyncTask<Void, Void, ArrayList<BeatmapTopRank>> {
        /**
         * Set only by onRefresh, before execute.
         */
        boolean isRefresh = false;

        @Override
        protected void onPreExecute() {
            // The spinner is turned on through the widget's message queue, so it takes effect
            // after the main-thread work under way has run, such as the first call from onCreate.
            mSwipeRefreshWidget.post(new Runnable() {
                @Override
                public void run() {
                    mSwipeRefreshWidget.setRefreshing(true);
                }
            });
        }

        @Override
        protected ArrayList<BeatmapTopRank> doInBackground(Void... params) {
            ArrayList<BeatmapTopRank> beatmapTopRanks = null;
            try {
                // Blocking network call on the worker thread; the page number and its parameter
                // name pick which slice of the list comes back.
                Document document = Jsoup.connect("https://osu.ppy.sh/pages/include/profile-leader.php?u=" + userId
                        + "&m=" + mode + "&" + pageParameter + "=" + page).userAgent("Mozilla").get();

                beatmapTopRanks = new ArrayList<>();
                Elements elements;
                // Each score sits in a div whose id starts with the list type's prefix.
                if(isBP)
                    elements = document.select("div[id^=performance]");
                else
                    elements = document.select("div[id^=leader]");

                for (Element bpElement : elements) {
                    BeatmapTopRank beatmapTopRank = new BeatmapTopRank();

                    String divId = bpElement.attr("id");
                    // The number after the first hyphen of the div id is the beatmap id; for
                    // example, an id of performance-123 gives 123. A div whose id has no such
                    // number is skipped.
                    String regex = "\\w+\\-(\\d+)";
                    Pattern p = Pattern.compile(regex);
                    Matcher matcher = p.matcher(divId);

                    if (matcher.find()) {
                        beatmapTopRank.setBeatmapId(Integer.valueOf(matcher.group(1)));

                        Element hElement = bpElement.select("div.h").first();
                        beatmapTopRank.setImgSource(hElement.select("img").first().attr("src"));
                        beatmapTopRank.setTitle(hElement.text());
                        beatmapTopRank.setLink(hElement.select("a").first().attr("abs:href"));

                        // The date text is parsed with its zone and rewritten to the minute in the
                        // device's zone. Text that does not fit the pattern throws ParseException
                        // and fails the whole page.
                        beatmapTopRank.setTime(formatter.format(parseFormat.parse(bpElement.select("div.c").first().text())));
                        beatmapTopRank.setPp(bpElement.select("div.pp-display").first().text());
                        // html() joins the inner markup of every matching div, keeping any tags.
                        beatmapTopRank.setWeight(bpElement.select("div.pp-display-weight").html());

                        beatmapTopRanks.add(beatmapTopRank);
                    }
                }
            } catch (IOException e) {
                // A network or date failure returns null instead of a partial list, and
                // onPostExecute treats null as a load failure.
                e.printStackTrace();
                beatmapTopRanks = null;
            } catch (ParseException e) {
                beatmapTopRanks = null;
                e.printStackTrace();
            }
            return beatmapTopRanks;
        }

        @Override
        protected void onPostExecute(ArrayList<BeatmapTopRank> beatmapTopRanks) {
            // Runs on the main thread, and only if the task was not cancelled.
            mSwipeRefreshWidget.setRefreshing(false);

            if (beatmapTopRanks != null) {
                // Old rows are cleared only now, so a refresh swaps in the whole list with one
                // redraw.
                if (isRefresh) {
                    data.clear();
                }

                data.addAll(beatmapTopRanks);
                adapter.notifyDataSetChanged();

                // an empty page means there is nothing more to load
                if (beatmapTopRanks.size() == 0) {
                    // -1 also fails the page > 0 check in the scroll listener until a refresh sets
                    // it back to 0.
                    page = -1;
                } else {
                    // For example, after page 0 of a refresh arrives, page becomes 1, and the next
                    // scroll near the end requests that page.
                    page++;
                }

                // The toast depends on the whole list, so it shows after a first load or refresh
                // that found nothing, not when a later page is empty.
                if(data.size() == 0) {
                    if (isBP) {
                        Toast.makeText(BestPerformanceActivity.this, getResources().getText(R.string.no_best_performance).toString(), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(BestPerformanceActivity.this, getResources().getText(R.string.no_first_place).toString(), Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                // On failure the rows and page are left as they were. A refresh then tries again,
                // and for pages after the first so does the next scroll near the end.
                Toast.makeText(BestPerformanceActivity.this, getResources().getText(R.string.failed_to_load_data).toString(), Toast.LENGTH_LONG).show();
            }
            // Cleared on success and on failure alike, so the scroll listener can start the next
            // request.
            isLoading = false;
        }
    }

    @Override
    protected void onDestroy() {
        // A cancelled task skips onPostExecute, so a late result cannot touch the views of a
        // destroyed activity.
        if(task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
            task.cancel(true);
        }
        super.onDestroy();
    }
}
