/*
 * Runs the main beatmap browser: a swipe-to-refresh list of beatmap sets fetched page by page as
 * JSON, with a sliding side menu, search with history suggestions, mode and state filters, a
 * blurred background and an update check. The query state lives in lastQueryType, queryMode,
 * queryStates, keywords and nextPage, which ParseBloodCatTask reads on a background thread to
 * build its request. Its onPostExecute either replaces or extends beatmapList, then advances
 * nextPage or sets it to -1 when a page comes back empty. Each list fetch first cancels the
 * previous unfinished one through cancelTasks. Suggestions come from BeatmapDatabase through
 * QueryTextTask into a cursor adapter, and downloads go to DownloadService by intent.
 */
package com.myapp.downloader.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.GetCallback;
import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.github.kittinunf.fuel.Fuel;
import com.github.kittinunf.fuel.core.FuelError;
import com.github.kittinunf.fuel.core.ResponseHandler;
import com.github.kittinunf.fuel.core.Request;
import com.github.kittinunf.fuel.core.Response;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.myapp.downloader.R;
import com.myapp.downloader.adapter.BeatmapListAdapter;
import com.myapp.downloader.bean.Beatmap;
import com.myapp.downloader.fragments.MenuFragment;
import com.myapp.downloader.service.DownloadService;
import com.myapp.downloader.util.BeatmapDatabase;
import com.myapp.downloader.util.Blur;
import com.myapp.downloader.util.Const;
import com.myapp.downloader.util.ImageDispose;
import com.myapp.downloader.util.NetConnection;
import com.myapp.downloader.util.Utils;
import com.myapp.downloader.widget.AuthorizationFailEvent;
import com.myapp.downloader.widget.BusProvider;
import com.squareup.otto.Subscribe;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import org.apache.commons.collections4.list.SetUniqueList;
import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 主Activity
 */
public class MainActivity extends SlidingFragmentActivity implements
        SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, SearchView.OnQueryTextListener,
        SearchView.OnSuggestionListener
{
    /**
     * Blocks scroll-triggered loading while a fetch is running; loadPage and onLoadMore set it and
     * every completed ParseBloodCatTask clears it at the end of onPostExecute.
     */
    private boolean isLoading = false;
    /**
     * Most recently started list task; cancelTasks and the posted runnable in onPreExecute both
     * read this field, not a captured task.
     */
    private ParseBloodCatTask parseBloodCatTask;
    private QueryTextTask queryTextTask;
    /**
     * SetUniqueList ignores a Beatmap already present by its equals, so overlapping pages appended
     * by load-more do not add duplicate rows; the adapter is given this same list object.
     */
    private SetUniqueList<Beatmap> beatmapList;
    private ListView listView;
    private SwipeRefreshLayout mSwipeRefreshWidget;
    private Button goToPageButton;
    /**
     * Holds the search text after Utils.encodeString, and is saved and restored in that encoded
     * form, so the task can put it straight into the query string.
     */
    private String keywords;
    private MenuItem searchMenuItem;
    private SearchView searchView;
    private SimpleCursorAdapter simpleCursorAdapter;
    private BeatmapDatabase database;
    /**
     * Comma-separated mode numbers sent as the m parameter; a fresh start uses "0" and a restore
     * takes the saved value.
     */
    private String queryMode;
    /**
     * State filter sent as the s parameter of search and recently-added requests; read from
     * preferences with default "1,2,3" and rewritten whenever the states spinner changes.
     */
    private String queryStates;
    private Spinner modesSpinner;
    private Spinner statesSpinner;
    private String[] actions;
    private BeatmapListAdapter adapter;
    private DisplayMetrics metrics;
    /**
     * Action bar height in pixels; it stays 0 until resolved from the theme or, failing that,
     * measured after layout, and it sets where the background crop splits.
     */
    private int actionBarHeight;
    private ImageView imageView;
    private boolean nonEnglish;
    /**
     * Blur radius passed to Blur.fastblur; onCreate clamps the stored preference so it is at least
     * 1.
     */
    private int radius;
    private View spinnerContainer;
    private LocalBroadcastManager mLocalBroadcastManager;
    private SharedPreferences sharedPreferences;
    /**
     * First visible row saved in onSaveInstanceState; after a restore with data, onCreate scrolls
     * back to it instead of fetching again.
     */
    private int lastPosition;
    private QueryType lastQueryType;
    private String lastQueryWord;
    private String numericQuery;
    private SlidingMenu menu;
    private MenuFragment mFrag;
    private boolean mIsDualPane;
    /**
     * Page the next fetch requests. It is incremented after each non-empty page and set to -1
     * after an empty one; load-more needs it above 1, so -1 ends paging and 1 blocks it before any
     * page has arrived. Example: page 1 succeeds, it becomes 2, and the next load-more asks for
     * p=2.
     */
    private int nextPage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /* 获取模糊半径，默认为12，小于1设置为1 */
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
        // A stored radius of 0 or less becomes 1.
        radius = sharedPreferences.getInt("PreviewBlur", 12);
        if (radius < 1) {
            radius = 1;
        }

        /* 获取屏幕信息 */
        metrics = new DisplayMetrics();
        // Filled before initView because setAdapterListWidth, called from there, reads
        // metrics.widthPixels.
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        /* 打开数据库 */
        database = new BeatmapDatabase();
        // Opened before onRefresh below, whose task looks up and records fetched sets in this
        // database.
        database.openDatabase(MainActivity.this);

        initView(savedInstanceState);
        setSlidingActionBarEnabled(true);

        /* 如果sd卡可用，生成nomedia */
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            // An empty .nomedia file in the songs folder tells Android's media scanner to skip it;
            // the file is only created when the folder already exists, and a failure is just
            // logged.
            String path = sharedPreferences.getString("download_path", Environment.getExternalStorageDirectory() + File.separator + "osu!droid/Songs");
            File file = new File(path);
            if (file.exists()) {
                file = new File(path + File.separator + ".nomedia");
                if (!file.exists()) {
                    try {
                        file.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

        } else {
            Toast.makeText(MainActivity.this, getString(R.string.SD_UNMOUNTED), Toast.LENGTH_LONG).show();
        }

        /* 获取本地广播管理器 */
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(MainActivity.this);

        /* 刷新内容 */
        if (savedInstanceState != null && beatmapList.size() != 0) {
            listView.smoothScrollToPosition(lastPosition);
        } else {
            onRefresh();
        }


        imageView = (ImageView) findViewById(R.id.imageView);


        // 获取ActionBar 高度
        TypedValue tv = new TypedValue();

        // Resolves the theme's actionBarSize into pixels for the current density; if the attribute
        // is missing the value stays 0 and the posted runnable falls back to the measured bar
        // height.
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }

        // Posted so that it runs after layout, when imageView has its size and the action bar can
        // be measured; passing false only shows an already blurred image and does no new blurring.
        imageView.post(new Runnable() {
            @Override
            public void run() {
                if (actionBarHeight == 0) {
                    actionBarHeight = getSupportActionBar().getHeight();
                }
                setBlurredBg(false);
            }
        });


        // Registers for Otto events so onAuthorizationFailEvent is called; onDestroy unregisters.
        BusProvider.getInstance().register(MainActivity.this);

        checkVersion();
    }

    /**
     * With toBlur true and an original image present, a worker thread decodes the original, crops
     * a strip of actionBarHeight rows from the top at the view's width, then crops the view-sized
     * area below it, blurs both, saves them and shows them on the UI thread. Example: view
     * 1080x1700 and bar 168 need an original of at least 1080x1868, the value getBackgroundHeight
     * gives; a smaller source makes createBitmap throw, and that exception is only logged.
     * Otherwise an existing blurred file is shown, or the background is cleared and the bar turned
     * white.
     */
    public void setBlurredBg(final boolean toBlur) {

        final File blurredImage = new File(getExternalFilesDir(null) + MenuFragment.BLURRED_IMG_PATH);
        final File blurredActionBarImage = new File(getExternalFilesDir(null) + MenuFragment.BLURRED_ACTIONBAR_IMG_PATH);
        final File normalImage = new File(getExternalFilesDir(null) + MenuFragment.NORMAL_IMG_PATH);
        if (normalImage.exists() && toBlur) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // 获取原图
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        Bitmap fullImage = BitmapFactory.decodeFile(normalImage.getPath(), options);
                        // 截取actionbar背景
                        if (actionBarHeight > 0) {
                            // Skipped when actionBarHeight is 0, since a zero-height bitmap cannot
                            // be created.
                            Bitmap actionBarImage = Bitmap.createBitmap(fullImage, 0, 0, getBackgroundWidth(), actionBarHeight);
                            Bitmap newActionBarImg = Blur.fastblur(MainActivity.this, actionBarImage, radius);
                            ImageDispose.storeImage(newActionBarImg, blurredActionBarImage);
                        }
                        // 截取主背景
                        Bitmap image = Bitmap.createBitmap(fullImage, 0, actionBarHeight, imageView.getWidth(), imageView.getHeight());
                        Bitmap newImg = Blur.fastblur(MainActivity.this, image, radius);
                        ImageDispose.storeImage(newImg, blurredImage);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateView();
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        } else if (blurredImage.exists()) {
            updateView();
        } else {
            imageView.setImageBitmap(null);
            getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(android.R.color.white));
        }

    }

    /**
     * The signature built from elapsedRealtime is different on every call, so Glide treats the
     * path as a new key and reloads the file instead of serving the previous blur from its cache.
     * The action bar drawable is decoded from its file each time, and only when that file exists.
     */
    private void updateView() {
        Glide
                .with(this)
                .fromString()
                .load(getExternalFilesDir(null) + MenuFragment.BLURRED_IMG_PATH)
                .signature(new StringSignature(SystemClock.elapsedRealtime() + ""))
                .into(imageView);

        File file = new File(getExternalFilesDir(null) + MenuFragment.BLURRED_ACTIONBAR_IMG_PATH);
        if(file.exists()) {
            getSupportActionBar().setBackgroundDrawable(ImageDispose.bitmapToDrawable(
                    getResources(),
                    BitmapFactory.decodeFile(file.getPath())));
        }

    }

    public int getRadius() {
        return radius;
    }

    /**
     * Stores the value as given; the next setBlurredBg(true) blurs with it.
     */
    public void setRadius(int radius) {
        this.radius = radius;
    }

    public int getBackgroundWidth() {
        return imageView.getWidth();
    }

    /**
     * The full height the original image has to cover: the background view plus the action bar
     * strip above it.
     */
    public int getBackgroundHeight() {
        return imageView.getHeight() + actionBarHeight;
    }

    private void initView(Bundle savedInstanceState) {

        setContentView(R.layout.responsive_main);

        // A layout that contains menu_frame in the content shows the menu beside the list (dual
        // pane); otherwise the menu frame is placed behind the content and opened by sliding over
        // the full screen.
        if (findViewById(R.id.menu_frame) == null) {
            setBehindContentView(R.layout.menu_frame);
            getSlidingMenu().setSlidingEnabled(true);
            getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
            mIsDualPane = false;
        } else {
            // add a dummy view
            View v = new View(this);
            // In dual pane an empty View is placed behind and sliding and touch are disabled, so
            // the menu cannot be slid open.
            setBehindContentView(v);
            getSlidingMenu().setSlidingEnabled(false);
            getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
            mIsDualPane = true;
        }

        // A fresh start creates and attaches a new MenuFragment; after a restore the fragment
        // manager has already re-created it, so it is looked up by its container id instead of
        // being added twice.
        if (savedInstanceState == null) {
            FragmentTransaction t = this.getSupportFragmentManager().beginTransaction();
            mFrag = new MenuFragment();
            if (mIsDualPane)
                mFrag.setShowShadow(true);
            t.replace(R.id.menu_frame, mFrag);
            t.commit();

            // A fresh start begins at page 1 of recently added in the osu! mode. A restore brings
            // back the list, scroll position, query type, keywords, mode, searched words and page
            // counter saved in onSaveInstanceState.
            beatmapList = SetUniqueList.setUniqueList(new ArrayList<Beatmap>());
            lastQueryType = QueryType.TYPE_RECENTLY_ADDED;
            nextPage = 1;
            queryMode = "0";

        } else {
            mFrag = (MenuFragment) this.getSupportFragmentManager().findFragmentById(R.id.menu_frame);
            if (mIsDualPane) {
                // Writes false under the key the sliding menu helper reads its saved open state
                // from, so a dual-pane restore does not try to reopen the disabled sliding menu.
                savedInstanceState.putBoolean("SlidingActivityHelper.open", false);
                mFrag.setShowShadow(true);
            }

            // Keys read here must match the ones written in onSaveInstanceState; queryStates is
            // not among them because it is reread from preferences later in this method.
            ArrayList<Beatmap> temp = savedInstanceState.getParcelableArrayList("data");
            beatmapList = SetUniqueList.setUniqueList(temp);
            lastPosition = savedInstanceState.getInt("position", 0);
            lastQueryType = (QueryType) savedInstanceState.getSerializable("queryType");
            keywords = savedInstanceState.getString("keywords");
            nextPage = savedInstanceState.getInt("nextPage", 1);
            queryMode = savedInstanceState.getString("queryMode");
            lastQueryWord = savedInstanceState.getString("lastQueryWord");

        }


        // customize the SlidingMenu

        menu = getSlidingMenu();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        menu.setShadowWidthRes(R.dimen.shadow_width);
        menu.setShadowDrawable(R.drawable.shadow);
        menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        menu.setFadeDegree(0.35f);
        menu.setBehindScrollScale(0.0f);

        // Shifts the menu canvas down by its height times 1 minus the eased open fraction, so the
        // menu rises into place as it opens. Example: percentOpen 0.5 gives interp 0.875, an
        // offset of 0.125 of the height; at 0 it sits a full height below, at 1 it is in place.
        mTransformer = new SlidingMenu.CanvasTransformer() {
            public void transformCanvas(Canvas canvas, float percentOpen) {
                canvas.translate(0,canvas.getHeight()*(1-interp.getInterpolation(percentOpen)));
            }
        };
        menu.setBehindCanvasTransformer(mTransformer);

        mSwipeRefreshWidget = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_widget);
        mSwipeRefreshWidget.setColorSchemeResources(
                R.color.color1, R.color.color2, R.color.color3, R.color.color4);
        mSwipeRefreshWidget.setOnRefreshListener(MainActivity.this);

        listView = (ListView) findViewById(R.id.listView);

        actions = getResources().getStringArray(R.array.actions);
        // The adapter holds beatmapList itself, so later clear and addAll calls show up after
        // notifyDataSetChanged.
        adapter = new BeatmapListAdapter(MainActivity.this, beatmapList);

        // Needs mIsDualPane, set above, and metrics, filled in onCreate before initView runs.
        setAdapterListWidth();

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {

                final Beatmap beatmap = (Beatmap) parent.getItemAtPosition(position);

                if (beatmap != null) {

                    AlertDialog dialog = new AlertDialog.Builder(MainActivity.this)
                            .setCancelable(true)
                            .setItems(actions, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // which is the index of the chosen entry in the actions array,
                                    // and this switch assumes its order: details, preview,
                                    // creator's user page, share, download.
                                    switch (which) {
                                        case 0:
                                            Intent detailsIntent = new Intent(MainActivity.this,
                                                    DifficultyActivity.class);
                                            detailsIntent.putExtra("beatmapSetId", beatmap.getId());

                                            startActivity(detailsIntent);
                                            break;

                                        case 1:

                                            Intent previewIntent = new Intent(MainActivity.this,
                                                    SongPreviewActivity.class);
                                            previewIntent.putExtra("beatmap", (Parcelable) beatmap);
                                            startActivity(previewIntent);
                                            break;

                                        case 2:

                                            Intent userIntent = new Intent(MainActivity.this,
                                                    UserActivity.class);
                                            userIntent.putExtra("userName", beatmap.getCreator());
                                            startActivity(userIntent);
                                            break;

                                        case 3:

                                            MobclickAgent.onEvent(MainActivity.this, "share");

                                            // Reads the preference at the moment of sharing
                                            // (default true). The unicode title is used only when
                                            // it is non-empty and is not the literal string
                                            // "null", which the parser stores when titleU is
                                            // absent.
                                            nonEnglish = PreferenceManager.getDefaultSharedPreferences(MainActivity.this)
                                                    .getBoolean("nonEnglish", true);

                                            String text;
                                            if (nonEnglish && !TextUtils.isEmpty(beatmap.getTitleUnicode())
                                                    && !beatmap.getTitleUnicode().equals("null")) {
                                                text = "http://bloodcat.com/osu/m/" + beatmap.getId() + " (" + beatmap.getTitleUnicode() + ")";
                                            } else {
                                                text = "http://bloodcat.com/osu/m/" + beatmap.getId() + " (" + beatmap.getTitle() + ")";
                                            }

                                            ShareCompat.IntentBuilder.from(MainActivity.this)
                                                    .setType("text/plain")
                                                    .setText(text)
                                                    .startChooser();
                                            break;

                                        case 4:

                                            download(beatmap);
                                            break;

                                        default:
                                            break;
                                    }
                                }
                            }).show();

                    dialog.setCanceledOnTouchOutside(true);
                }

            }
        });

        // A long press downloads at once without the action dialog; returning true consumes the
        // event so no normal click follows.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           int position, long id) {

                Beatmap beatmap = (Beatmap) parent.getItemAtPosition(position);

                if (beatmap != null) {

                    download(beatmap);
                }

                return true;
            }
        });


        listView.setOnScrollListener(new AbsListView.OnScrollListener()
        {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Row animation is turned on while the list moves and off once it comes to rest.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    adapter.setAnimation(false);
                } else {
                    adapter.setAnimation(true);
                }

                // Load-more fires within the last eight rows, when no fetch is running and paging
                // has not ended. Example: 40 rows and last visible index 33 (greater than 32)
                // starts the next page. This check only runs on scroll-state changes, not in
                // onScroll.
                if (!isLoading && view.getLastVisiblePosition() > beatmapList.size() - 8
                        && nextPage > 1) {
                    onLoadMore();
                }

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });


        goToPageButton = (Button) findViewById(R.id.goToPageButton);
        goToPageButton.setOnClickListener(MainActivity.this);
        // 180 of 255, so the button is partly see-through; it becomes visible only once there is a
        // last search word.
        goToPageButton.getBackground().setAlpha(180);
        if (!TextUtils.isEmpty(lastQueryWord)) {
            goToPageButton.setVisibility(View.VISIBLE);
        }

        statesSpinner = (Spinner) findViewById(R.id.states_spinner);

        queryStates = sharedPreferences.getString("queryStates", "1,2,3");

        // Stored filter to spinner position; this table must stay in step with the switch in the
        // listener below. A stored value that is not in the table leaves the spinner at its
        // default position.
        if (queryStates.equals("")) {
            statesSpinner.setSelection(0);
        } else if (queryStates.equals("1")) {
            statesSpinner.setSelection(1);
        } else if (queryStates.equals("1,2,3")) {
            statesSpinner.setSelection(2);
        } else if (queryStates.equals("2")) {
            statesSpinner.setSelection(3);
        } else if (queryStates.equals("0")) {
            statesSpinner.setSelection(4);
        } else if (queryStates.equals("3")) {
            statesSpinner.setSelection(5);
        }
        // The listener is attached from a posted runnable, after the initial selection above has
        // been set.
        statesSpinner.post(new Runnable() {

            @Override
            public void run() {
                statesSpinner.setOnItemSelectedListener(
                        new AdapterView.OnItemSelectedListener() {

                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view,
                                                       int position, long id) {

                                switch (position) {
                                    case 0:
                                        queryStates = "";
                                        break;
                                    case 1:
                                        queryStates = "1";
                                        break;
                                    case 2:
                                        queryStates = "1,2,3";
                                        break;
                                    case 3:
                                        queryStates = "2";
                                        break;
                                    case 4:
                                        queryStates = "0";
                                        break;
                                    case 5:
                                        queryStates = "3";
                                        break;

                                    default:
                                        break;
                                }
                                // Refetches page 1 with the new filter before saving it; the task
                                // reads the field, so it already sees the new value.
                                onRefresh();

                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                editor.putString("queryStates", queryStates);
                                editor.commit();
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {

                            }
                        });

            }
        });

        modesSpinner = (Spinner) findViewById(R.id.modes_spinner);

        // Position 4 selects all four modes at once.
        modesSpinner.post(new Runnable() {

            @Override
            public void run() {

                // Same pattern as the states spinner: a new selection refetches page 1 and saves
                // the mode string under queryMode in preferences.
                modesSpinner.setOnItemSelectedListener(
                        new AdapterView.OnItemSelectedListener() {

                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view,
                                                       int position, long id) {

                                switch (position) {
                                    case 0:
                                        queryMode = "0";
                                        break;
                                    case 1:
                                        queryMode = "1";
                                        break;
                                    case 2:
                                        queryMode = "2";
                                        break;
                                    case 3:
                                        queryMode = "3";
                                        break;
                                    case 4:
                                        queryMode = "0,1,2,3";
                                        break;

                                    default:
                                        break;
                                }
                                onRefresh();

                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                editor.putString("queryMode", queryMode);
                                editor.commit();
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {

                            }
                        });

            }
        });

        spinnerContainer = findViewById(R.id.spinnerContainer);

    }


    @SuppressWarnings("unused")
    public void clearSearchHistory() {
        // Uses simpleCursorAdapter, which only exists after onCreateOptionsMenu has run;
        // changeCursor(null) also closes the cursor that was being shown.
        database.clearQueryTextHistory();
        simpleCursorAdapter.changeCursor(null);

        Toast.makeText(this, R.string.clear_search_history, Toast.LENGTH_SHORT).show();
    }


    @Override
    public void onRefresh() {
        // A refresh always restarts from page 1 of the current query type, and the result replaces
        // the list.
        loadPage(1);
    }


    /**
     * Fetches one page and replaces the list with it through isRefresh. Example: a jump to page 5
     * requests p=5, replaces the rows with that page, and leaves nextPage at 6 so scrolling goes
     * on from there.
     */
    private void loadPage(int page) {
        nextPage = page;
        cancelTasks();
        isLoading = true;
        parseBloodCatTask = new ParseBloodCatTask();
        parseBloodCatTask.isRefresh = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            parseBloodCatTask.executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR,
                    lastQueryType);
        } else {
            parseBloodCatTask.execute(lastQueryType);
        }
    }


    public void setNonEnglish(boolean nonEnglish) {
        // Only the adapter's display flag changes; the activity's nonEnglish field is separate and
        // is read from preferences at share time.
        this.adapter.setNonEnglish(nonEnglish);
        adapter.notifyDataSetChanged();
    }


    /**
     * isRefresh keeps its false default, so the result is appended to the list; the page requested
     * is whatever nextPage holds.
     */
    public void onLoadMore() {

        cancelTasks();
        isLoading = true;
        parseBloodCatTask = new ParseBloodCatTask();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            parseBloodCatTask.executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR,
                    lastQueryType);
        } else {
            parseBloodCatTask.execute(lastQueryType);
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.goToPageButton:

                // Input is restricted to digits; an empty string or a number too large for int
                // throws NumberFormatException and only shows a toast, while 0 is turned into page
                // 1.
                final EditText editText = new EditText(MainActivity.this);
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);

                AlertDialog dialog = new AlertDialog.Builder(MainActivity.this).setCancelable(true)
                        .setTitle(R.string.jump_to).setView(editText)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    int page = Integer.parseInt(editText.getText().toString()
                                            .trim());

                                    if (page <= 0) {
                                        page = 1;
                                    }

                                    loadPage(page);
                                } catch (NumberFormatException e) {
                                    Toast.makeText(MainActivity.this, R.string.invalid_number,
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                        }).setNegativeButton(R.string.cancel, null)
                        .show();

                dialog.setCanceledOnTouchOutside(true);

                break;
        }
    }

    /**
     * For a cancelled AsyncTask onCancelled runs instead of onPostExecute, so a replaced fetch
     * never alters the list; the replacing call sets isLoading again.
     */
    public void cancelTasks() {

        if (parseBloodCatTask != null
                && parseBloodCatTask.getStatus() != AsyncTask.Status.FINISHED) {
            parseBloodCatTask.cancel(true);
        }
    }

    public void setAdapterListWidth() {
        if (mIsDualPane) {
            // In dual pane the menu takes part of the screen, so rows are sized to three quarters
            // of it. Example: 1280 px wide gives a list width of 960.
            adapter.setListWidth(metrics.widthPixels * 3 / 4);
        } else {
            adapter.setListWidth(metrics.widthPixels);
        }

    }

    // 设置菜单键触发
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;

        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                // The hardware menu key opens or closes the sliding menu and the event is
                // consumed.
                toggle();
                ret = true;
                break;
            default:
                ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // With the menu fixed beside the list the home button closes the activity;
                // otherwise it toggles the menu.
                if (mIsDualPane) {
                    finish();
                } else {
                    toggle();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Closes the sliding menu when it can slide, then switches to the recently-added query and
     * reloads page 1.
     */
    public void loadRecentlyAdded() {
        if (!mIsDualPane) {
            menu.showContent();
        }
        nextPage = 1;
        lastQueryType = QueryType.TYPE_RECENTLY_ADDED;
        onRefresh();
    }

    /**
     * Same flow as loadRecentlyAdded for the popular listing, whose request has no state filter.
     */
    public void loadPopular() {
        if (!mIsDualPane) {
            menu.showContent();
        }
        nextPage = 1;
        lastQueryType = QueryType.TYPE_POPULAR;
        onRefresh();
    }


    @Override
    protected void onResume() {
        MobclickAgent.onResume(this);
        super.onResume();

        // Called on every resume; if the service is already running this only delivers another
        // start request.
        startService(new Intent(MainActivity.this, DownloadService.class));
    }


    @Override
    protected void onPause() {
        MobclickAgent.onPause(this);
        super.onPause();

        // Stops a pending suggestion lookup; its onCancelled closes any cursor it produced.
        if (queryTextTask != null && queryTextTask.getStatus() != AsyncTask.Status.FINISHED) {
            queryTextTask.cancel(true);
        }
    }


    @Override
    public void onBackPressed() {
        // Back first closes an open sliding menu and only then leaves the activity.
        if (!mIsDualPane && menu.isMenuShowing()) {
            menu.showContent();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        boolean isLight = true;

        searchView = new SearchView(getSupportActionBar().getThemedContext());
        searchView.setQueryHint(getResources().getString(R.string.search_hints));
        searchView.setOnQueryTextListener(this);
        searchView.setOnSuggestionListener(this);

        // The adapter maps the column by name, so the cursors from BeatmapDatabase must have a
        // column called history; onSuggestionClick reads the same column.
        String[] columns = new String[] {"history"};
        int[] columnTextId = new int[] {android.R.id.text1};

        simpleCursorAdapter = new SimpleCursorAdapter(
                getBaseContext(),
                android.R.layout.simple_list_item_1,
                null,
                columns,
                columnTextId,
                0);

        searchView.setSuggestionsAdapter(simpleCursorAdapter);

        // isLight below is fixed to true, so the inverse search icon is always used.
        searchView.clearFocus();

        searchMenuItem = menu
                .add("Search")
                .setIcon(isLight ? R.drawable.ic_search_inverse : R.drawable.abs__ic_search)
                .setActionView(searchView)
                ;
        searchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM
                | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        // Opening the search field refills it with the last submitted query, without submitting
        // it.
        searchView.setOnSearchClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(lastQueryWord)) {
                    searchView.setQuery(lastQueryWord, false);
                }
            }
        });

        return true;
    }


    @Override
    public boolean onQueryTextSubmit(String query) {

        // Empty input does nothing. Otherwise the raw text is kept in lastQueryWord for refilling
        // the field, while keywords is URL-encoded for the request and restarts paging at 1.
        keywords = query;

        if (!TextUtils.isEmpty(keywords)) {
            lastQueryWord = keywords;
            goToPageButton.setVisibility(View.VISIBLE);

            if (searchView != null) {
                searchView.clearFocus();
            }

            if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
                searchMenuItem.collapseActionView();
            }


            nextPage = 1;

            keywords = Utils.encodeString(keywords);

            cancelTasks();
            parseBloodCatTask = new ParseBloodCatTask();
            parseBloodCatTask.isRefresh = true;
            // The search type is passed to the task directly, so setting lastQueryType afterwards
            // does not change this request; it does change later refreshes and load-more calls.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                parseBloodCatTask.executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR,
                        QueryType.TYPE_SEARCH);
            } else {
                parseBloodCatTask.execute(QueryType.TYPE_SEARCH);
            }

            lastQueryType = QueryType.TYPE_SEARCH;

            // Queries made only of digits are left out of the search history; ParseBloodCatTask
            // also sends a different c parameter for them.
            if (!TextUtils.isDigitsOnly(query)) {
                database.insertSearchHistory(query);
            }
        }

        return true;
    }


    @Override
    public boolean onQueryTextChange(String newText) {

        // Old suggestions are cleared at once, and any pending lookup is cancelled so a slower
        // earlier result cannot replace newer ones. changeCursor closes the cursor it replaces.
        simpleCursorAdapter.changeCursor(null);

        if (queryTextTask != null && queryTextTask.getStatus() != AsyncTask.Status.FINISHED) {
            queryTextTask.cancel(true);
        }

        // Blank or null text shows the saved search history; anything else looks up suggestions
        // for the trimmed text.
        if (newText == null || TextUtils.isEmpty(newText.trim())) {

            queryTextTask = new QueryTextTask();
            queryTextTask.isSearchHistory = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                queryTextTask.executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                queryTextTask.execute();
            }

        } else {
            newText = newText.trim();
            database.openDatabase(MainActivity.this);

            queryTextTask = new QueryTextTask();
            queryTextTask.isSearchHistory = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                queryTextTask.executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR, newText);
            } else {
                queryTextTask.execute(newText);
            }
        }
        return true;
    }

    public boolean onSuggestionSelect(int position) {
        return false;
    }

    public boolean onSuggestionClick(int position) {
        // The item is the suggestion cursor moved to this row; passing true to setQuery submits
        // it, so onQueryTextSubmit runs the search.
        SQLiteCursor cursor = (SQLiteCursor) searchView.getSuggestionsAdapter().getItem(position);
        int indexColumnSuggestion = cursor.getColumnIndex("history");
        searchView.setQuery(cursor.getString(indexColumnSuggestion), true);
        return false;
    }

    @Override
    protected void onDestroy() {
        // Order of teardown: close the database, cancel the list fetch, broadcast a stop request
        // to DownloadService, then stop receiving bus events.
        database.closeDatabase();
        cancelTasks();

        mLocalBroadcastManager.sendBroadcast(new Intent(DownloadService.ACTION_STOP_SERVICE));

        super.onDestroy();
        BusProvider.getInstance().unregister(this);
    }

    public enum QueryType {
        TYPE_POPULAR, TYPE_SEARCH, TYPE_RECENTLY_ADDED
    }

    /**
     * Runs one listing request in the background and builds Beatmap objects from the JSON array;
     * isRefresh chooses between replacing and appending in onPostExecute, and msg holds the error
     * text shown when the result is null.
     */
    class ParseBloodCatTask extends AsyncTask<QueryType, Void, ArrayList<Beatmap>> {
        boolean isRefresh = false;
        String url;
        String msg;

        protected void onPreExecute() {
            // Posted to the refresh view, and it reads the current task field when it runs, so the
            // spinner is not turned on once the latest task has already finished.
            mSwipeRefreshWidget.post(new Runnable() {

                @Override
                public void run() {
                    if (parseBloodCatTask.getStatus() != AsyncTask.Status.FINISHED) {
                        mSwipeRefreshWidget.setRefreshing(true);
                    }
                }
            });
        }

        @Override
        protected ArrayList<Beatmap> doInBackground(QueryType... type) {

            ArrayList<Beatmap> tempList = null;

            // Builds the request from shared fields read on this background thread. Example:
            // recently added with mode "0", states "1,2,3" and page 2 sends q empty, m=0, s=1,2,3,
            // p=2. Popular sends an empty s, and search sends c=s for all-digit keywords and c=o
            // otherwise.
            switch (type[0]) {
                case TYPE_POPULAR:

                    url = "http://bloodcat.com/osu/popular.php?mod=json&m=" + queryMode + "&s=&p=" + nextPage;

                    break;

                case TYPE_SEARCH:

                    if (TextUtils.isDigitsOnly(keywords)) {
                        numericQuery = "s";
                    } else {
                        numericQuery = "o";
                    }
                    url = "http://bloodcat.com/osu/?mod=json&q=" + keywords + "&c=" + numericQuery
                            + "&m=" + queryMode + "&s=" + queryStates + "&p=" + nextPage;

                    break;

                case TYPE_RECENTLY_ADDED:

                    url = "http://bloodcat.com/osu/?mod=json&q=&m=" + queryMode + "&s=" + queryStates + "&p=" + nextPage;

                    break;

                default:
                    break;
            }


            try {

                // A timeout gives its own message; any other failure, including a malformed JSON
                // reply, makes the result null and shows the generic load failure.
                String response = NetConnection.requestByHttpGet(url);

                JSONArray jsonArray = new JSONArray(response);

                tempList = new ArrayList<>();

                database.openDatabase(MainActivity.this);

                if (jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {

                        JSONObject jsonObject = jsonArray.getJSONObject(i);

                        Beatmap beatmap = new Beatmap();

                        // id and the beatmaps array are required, so one set without them makes
                        // getInt or getJSONArray throw and the whole page fails; the other fields
                        // fall back to optString and optInt defaults.
                        int id = jsonObject.getInt("id");
                        String artist = jsonObject.optString("artist");
                        String source = "null";
                        int creatorId = jsonObject.optInt("creatorId");
                        String creator = jsonObject.optString("creator");
                        String title = jsonObject.optString("title");
                        String date = jsonObject.optString("synced");
                        int status = jsonObject.optInt("status");
                        int genre = 0;
                        JSONArray jsonArray2 = jsonObject.getJSONArray("beatmaps");
                        int size = jsonArray2.length();
                        // BPM comes from the last difficulty entry, and is 0 when the set has
                        // none.
                        double bpm = size > 0
                                ? jsonArray2.getJSONObject(size - 1).optDouble("bpm") : 0;


                        // Collects one letter per game mode (0 to 3) across all difficulties; the
                        // set removes repeats and does not fix their order. Example: modes 0, 0, 3
                        // give "s" and "m" in either order, and unknown modes add nothing.
                        // download() checks this string for "s".
                        HashSet<String> set = new HashSet<>();
                        for (int j = 0; j < jsonArray2.length(); j++) {
                            JSONObject jsonObject2 = jsonArray2.getJSONObject(j);

                            switch (jsonObject2.getInt("mode")) {
                                case 0:
                                    set.add("s");
                                    break;
                                case 1:
                                    set.add("t");
                                    break;
                                case 2:
                                    set.add("c");
                                    break;
                                case 3:
                                    set.add("m");
                                    break;
                                default:
                                    break;
                            }
                        }
                        StringBuilder builder = new StringBuilder();
                        for (String item: set) {
                            builder.append(item);
                        }
                        String mode = builder.toString();

                        // The literal "null" stands for a missing unicode title or artist, and the
                        // share action in the list dialog compares against it.
                        String titleUnicode = jsonObject.optString("titleU", "null");
                        String artistUnicode = jsonObject.optString("artistU", "null");

                        beatmap.setId(id);
                        // Marks sets already recorded in the database, so their rows show as
                        // downloaded straight away.
                        beatmap.setDownloaded(database.hasBeatmap(id));
                        beatmap.setArtist(artist);
                        beatmap.setSource(source);
                        beatmap.setCreatorId(creatorId);
                        beatmap.setCreator(creator);
                        beatmap.setTitle(title);
                        beatmap.setDate(date);
                        beatmap.setStatus(status);
                        beatmap.setBpm(bpm);
                        beatmap.setMode(mode);
                        beatmap.setTitleUnicode(titleUnicode);
                        beatmap.setArtistUnicode(artistUnicode);
                        // -1 when the reply has no download count.
                        beatmap.setDownloads(jsonObject.optInt("downloads", -1));
                        beatmap.setDownloadState(Const.WAITING);
                        beatmap.setThumbnail("http://b.ppy.sh/thumb/" + id + "l.jpg");

                        tempList.add(beatmap);

                        // Each parsed set is also written to the local history with genre 0 and
                        // source "null".
                        database.insertHistoryBeatmap(id, artist, source, creatorId, creator,
                                title, date, status, genre, titleUnicode, artistUnicode,
                                mode, String.valueOf(bpm));
                    }
                }


            } catch (ConnectTimeoutException e) {
                msg = getResources().getText(R.string.timeout).toString();
            } catch (Exception e) {
                tempList = null;
                msg = getResources().getText(R.string.failed_to_load_data).toString();
            }


            return tempList;
        }

        /**
         * Runs only for tasks that were not cancelled. A refresh clears the rows and scrolls to
         * the top before adding; an empty page sets nextPage to -1, and an empty list overall
         * shows no results. Example: page 3 returning nothing keeps the rows of pages 1 and 2 and
         * stops load-more. A null result leaves the list as it was and shows msg.
         */
        protected void onPostExecute(ArrayList<Beatmap> tempList) {
            mSwipeRefreshWidget.setRefreshing(false);

            if (tempList != null) {
                if (isRefresh) {
                    listView.smoothScrollToPosition(0);
                    beatmapList.clear();
                    adapter.notifyDataSetChanged();
                }
                if (tempList.size() > 0) {
                    beatmapList.addAll(tempList);
                    adapter.setAnimation(false);
                    adapter.notifyDataSetChanged();
                    nextPage++;
                } else {
                    nextPage = -1;
                }
                if (beatmapList.size() == 0) {
                    Toast.makeText(MainActivity.this,
                            getResources().getText(R.string.no_results), Toast.LENGTH_SHORT).show();
                }

            } else {

                Toast.makeText(MainActivity.this, msg, Toast.LENGTH_LONG).show();
            }

            isLoading = false;
        }
    }

    /**
     * Loads either the whole search history or the suggestions for one prefix from
     * BeatmapDatabase, off the UI thread.
     */
    class QueryTextTask extends AsyncTask<String, Void, Cursor> {

        boolean isSearchHistory;

        @Override
        protected Cursor doInBackground(String... params) {
            Cursor cursor = null;

            if (isSearchHistory) {
                cursor = database.getQueryTextHistory();
            } else {
                cursor = database.getSuggestions(params[0]);
            }

            return cursor;
        }

        @Override
        protected void onPostExecute(Cursor cursor) {
            // A non-empty cursor is handed to the adapter, which closes it when it is replaced; an
            // empty one is closed here. A null cursor throws inside the try and is only logged.
            try {

                if (cursor.getCount() > 0) {
                    simpleCursorAdapter.changeCursor(cursor);
                } else {
                    simpleCursorAdapter.changeCursor(null);
                    cursor.close();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onCancelled(Cursor cursor) {
            if (cursor != null) {
                cursor.close();
            }
        }

    }

    public void clearCache() {
        // The memory cache is cleared on the UI thread and the disk cache on a worker thread,
        // since Glide's clearDiskCache must not run on the main thread.
        Glide.get(this).clearMemory();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Glide.get(MainActivity.this).clearDiskCache();
            }
        }).start();
        Toast.makeText(this, R.string.clear_cache, Toast.LENGTH_SHORT).show();
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("queryType", lastQueryType);
        // The unique list is copied into a plain ArrayList for the bundle; initView wraps it again
        // on restore, and every key written here is read back there.
        ArrayList<Beatmap> list = new ArrayList<Beatmap>(beatmapList);
        outState.putParcelableArrayList("data", list);
        outState.putInt("position", listView.getFirstVisiblePosition());
        outState.putString("keywords", keywords);
        outState.putInt("nextPage", nextPage);
        outState.putString("queryMode", queryMode);
        outState.putString("lastQueryWord", lastQueryWord);
    }

    @Subscribe
    public void onAuthorizationFailEvent(AuthorizationFailEvent event) {
        // Reacts to an AuthorizationFailEvent posted on the bus by opening the event's url in
        // WebViewActivity.
        startActivity(new Intent(this, WebViewActivity.class)
                .putExtra("url", event.url));
    }

    private void checkVersion() {
        // Fetches one fixed version record in the background. An update dialog appears only when
        // its version_code is above the installed version; fetch errors are ignored without any
        // message.
        AVObject version = AVObject.createWithoutData("Version", "5a11bac7128fe1004544af2f");
        version.fetchInBackground(new GetCallback<AVObject>() {
            @Override
            public void done(AVObject avObject, AVException e) {
                if (e == null) {
                    int versionCode = avObject.getInt("version_code");
                    final String versionName = avObject.getString("version_name");
                    final String url = avObject.getString("url");
                    String msg = avObject.getString("update_message");
                    final long totalSize = avObject.getLong("total_size");
                    if (Utils.getAppVersionCode(MainActivity.this) < versionCode) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setTitle(getString(R.string.UMUpdateTitle) + ":" + versionName);
                        builder.setMessage(msg);
                        builder.setPositiveButton(
                                android.R.string.ok, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        updateApp(totalSize, url);
                                    }
                                });
                        builder.setNegativeButton(android.R.string.cancel, null);
                        builder.show();
                    }
                }
            }
        });
    }

    /**
     * Downloads the package into the external cache under a fixed name, deleting any earlier copy
     * first, and shows progress in a horizontal dialog.
     */
    private void updateApp(final long totalSize, String url) {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(R.string.UMToast_IsUpdating);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.show();

        final File downloadFile = new File(getExternalCacheDir(), "downloader.apk");
        if (downloadFile.exists()) {
            downloadFile.delete();
        }
        Fuel.INSTANCE.download(url, com.github.kittinunf.fuel.core.Method.GET, null)
                .destination(new Function2<Response, URL, File>() {
                    @Override
                    public File invoke(Response response, URL url) {
                        return downloadFile;
                    }
                })
                .progress(new Function2<Long, Long, Unit>() {
                    @Override
                    public Unit invoke(Long readBytes, Long totalBytes) {
                        // The percentage uses total_size from the version record, not the
                        // totalBytes reported by the download. Example: 3,000,000 of 6,000,000
                        // bytes gives 50.
                        int progress = (int)(readBytes*100L/totalSize);
                        progressDialog.setProgress(progress);
                        return null;
                    }
                })
                .response(new ResponseHandler<byte[]>() {
                    @Override
                    public void failure(Request request, Response response, FuelError fuelError) {
                        progressDialog.dismiss();
                        Toast.makeText(
                                MainActivity.this,
                                R.string.umeng_common_download_failed, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void success(Request request, Response response, byte[] bytes) {
                        progressDialog.dismiss();

                        // The installer is only started when the downloaded package has this app's
                        // package name and the same signing certificates; otherwise the file is
                        // deleted and a failure toast is shown.
                        if (!hasSameSignature(downloadFile)) {
                            downloadFile.delete();
                            Toast.makeText(
                                    MainActivity.this,
                                    R.string.umeng_common_download_failed, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.fromFile(downloadFile),
                                "application/vnd.android.package-archive");
                        // The flag opens the installer as a new task.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                });
    }

    private boolean hasSameSignature(File apk) {
        try {
            PackageManager pm = getPackageManager();
            // getPackageArchiveInfo returns null for a file it cannot parse, and that case returns
            // false like a mismatch; Arrays.equals compares the two signature arrays element by
            // element and in order.
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return archive != null && archive.signatures != null && installed.signatures != null
                    && getPackageName().equals(archive.packageName)
                    && Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Cubic ease-out: (t - 1)^3 + 1 maps 0 to 0 and 1 to 1, rising fast at first and then slowing.
     */
    private static Interpolator interp = new Interpolator() {
        @Override
        public float getInterpolation(float t) {
            t -= 1.0f;
            return t * t * t + 1.0f;
        }
    };
    private SlidingMenu.CanvasTransformer mTransformer;

    private void download(final Beatmap beatmap) {
        // Sets that include mode 0 ("s") are sent to download at once; any other set, including
        // one with an empty mode string, first needs confirmation in the compatibility dialog.
        if (beatmap.getMode().contains("s")) {
            downloadIntent(beatmap);
        } else {
            new AlertDialog.Builder(MainActivity.this)
                    .setMessage(R.string.mode_compatible)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            downloadIntent(beatmap);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }
    }

    private void downloadIntent(Beatmap beatmap) {
        Intent intent = new Intent(MainActivity.this, DownloadService.class);
        intent.putExtra("beatmap", (Parcelable) beatmap);
        startService(intent);
        // The row is marked downloaded as soon as the service is asked, before the service reports
        // any result, and the list is redrawn to show it.
        beatmap.setDownloaded(true);
        adapter.notifyDataSetChanged();
        MobclickAgent.onEvent(MainActivity.this, "download");
    }
}
