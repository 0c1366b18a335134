/*
 * Robolectric tests drive the player screen (UserActivity), the best-performance and first-place
 * list (BestPerformanceActivity) and the performance ranking (PerformanceRankingActivity) against
 * servers that TestSupport starts. They check what the screens show through adapter-built rows,
 * toasts, started intents and the database. Every screen loads through an AsyncTask kept in its
 * private "task" field. So after any action that starts a load, a test calls settle, which polls
 * that field until the task is FINISHED, before it asserts. The helpers reach private fields by
 * reflection: the screens' "task" and "queryTextTask", the list's "mOnScrollListener" and
 * ActionBarSherlock's "mMenu".
 */
package com.myapp.downloader.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.internal.widget.IcsSpinner;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.widget.SearchView;
import com.myapp.downloader.R;
import com.myapp.downloader.TestSupport;
import com.myapp.downloader.activity.BestPerformanceActivity;
import com.myapp.downloader.activity.DifficultyActivity;
import com.myapp.downloader.activity.PerformanceRankingActivity;
import com.myapp.downloader.activity.ScoresActivity;
import com.myapp.downloader.activity.SongPreviewActivity;
import com.myapp.downloader.activity.UserActivity;
import com.myapp.downloader.bean.Beatmap;
import com.myapp.downloader.util.BeatmapDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Players, follow list, best performance and ranking against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PlayerTest {
    /**
     * JUnit 4 builds a new instance for each test, so this holds the zone in force before the
     * test, ready for tearDown to put back.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() {
        // Servers come up before any screen opens, because open() starts a load as soon as the
        // activity is set up.
        TestSupport.startServers();
        // The database handle is static: drop one left open on an earlier test's files.
        new BeatmapDatabase().closeDatabase();
    }

    @After
    public void tearDown() {
        // One test switches to Asia/Tokyo; without this, later tests would format times in that
        // zone.
        TimeZone.setDefault(zone);
    }

    @Test
    public void profileShowsHeaderAndEventsReloadsPerModeAndOpensEvents() {
        UserActivity a = open(UserActivity.class, new Intent()); // the side menu's player page
        ListView list = (ListView) a.findViewById(R.id.list);
        // Row 0 is the profile header. It is read again after the mode change and the pull, so the
        // test relies on the screen updating this same view in place.
        View head = row(list, 0);
        assertEquals("demo_player", a.getTitle().toString());
        assertEquals("1531.3pp (#5)", text(head, R.id.userPerformanceTextView));
        assertEquals("China", text(head, R.id.userCountryTextView));
        // res() gives the resource a drawable was built from, so comparing it with R.drawable ids
        // checks which image is shown.
        assertEquals(R.drawable.flag_cn, res(((ImageView) head.findViewById(R.id.userCountryImageView)).getDrawable()));
        assertEquals("ID: 5001", text(head, R.id.userIdTextView));
        // Four fields are joined with spaces so that one assert covers them; the expected text
        // uses comma grouping.
        assertEquals("14,423,824 95.8310% 6,490 259,628,832", text(head, R.id.userRankedScoreTextView) + " "
                + text(head, R.id.userAccuracyTextView) + " " + text(head, R.id.userPlayCountTextView) + " "
                + text(head, R.id.userTotalScoreTextView));
        assertEquals("34 0 4 6", text(head, R.id.userLevelTextView) + " " + text(head, R.id.userCountXTextView) + " "
                + text(head, R.id.userCountSTextView) + " " + text(head, R.id.userCountATextView));
        assertEquals(14, ((ProgressBar) head.findViewById(R.id.userLevelProgressBar)).getProgress());
        // Events, newest first, with the rank badge of their score.
        assertEquals(7, list.getCount());
        View event = row(list, 1);
        Spanned html = (Spanned) ((TextView) event.findViewById(R.id.eventTextView)).getText();
        // The first ImageSpan in the event text is the rank badge.
        assertEquals(R.drawable.ranking_small_s, res(html.getSpans(0, html.length(), ImageSpan.class)[0].getDrawable()));
        assertTrue(html.toString().contains("rank #5 on Nova Line - Starlight Express Lane [Advanced]"));

        // spinner() lays the screen out first, because the selection is taken only in layout.
        spinner(a).setSelection(1); // Taiko
        settle(a);
        assertEquals("525.49pp (#2)", text(head, R.id.userPerformanceTextView));
        // A different object at position 1 after the pull shows that events were fetched again,
        // and the header still reads Taiko, so the pull keeps the selected mode.
        Object shown = list.getItemAtPosition(1);
        a.onRefresh(); // the pull
        settle(a);
        assertNotSame(shown, list.getItemAtPosition(1));
        assertEquals("525.49pp (#2)", text(head, R.id.userPerformanceTextView));

        // getNextStartedActivity removes the intent it returns, so each call sees the next screen
        // that was started: first the click on the row, then the click on its image.
        list.performItemClick(event, 1, list.getItemIdAtPosition(1));
        Intent details = shadowOf(a).getNextStartedActivity();
        assertEquals(DifficultyActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(100111, details.getIntExtra("beatmapSetId", -1));
        event.findViewById(R.id.eventImageView).performClick();
        Intent preview = shadowOf(a).getNextStartedActivity();
        assertEquals(SongPreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(100111, ((Beatmap) preview.getParcelableExtra("beatmap")).getId());
    }

    @Test
    public void unknownOrBrokenProfilesToastAndKeepTheShownPlayer() throws Exception {
        // A name that is not a player gives a toast and hides the header row (GONE).
        UserActivity a = open(UserActivity.class, new Intent().putExtra("userName", "Mizuiro")); // a creator
        assertEquals("Player not found", ShadowToast.getTextOfLatestToast());
        ListView list = (ListView) a.findViewById(R.id.list);
        assertEquals(View.GONE, row(list, 0).getVisibility());
        // A valid player is loaded here so the failures below have something to keep.
        search(a).setQuery("drumroll", true);
        settle(a);
        // The row count is recorded so each failed load can be checked to leave the list as it
        // was.
        int rows = list.getCount();
        // A profile without events, or with an answer that is not JSON, fails and keeps the player.
        for (String name : new String[]{"no_events", "bad_json"}) {
            // Resetting makes sure the toast read below comes from this search.
            ShadowToast.reset();
            search(a).setQuery(name, true);
            settle(a);
            assertEquals("Failed to load data", ShadowToast.getTextOfLatestToast());
            assertEquals("drumroll", a.getTitle().toString());
            assertEquals(rows, list.getCount());
        }
        // A search overtaken by a newer one that fails: its late answer does not change the player acted on.
        search(a).setQuery("KazeRunner", true);
        // The second of sleep lets the KazeRunner answer arrive before the newer, failing search
        // overtakes it. The title and the follow below must still name drumroll.
        Thread.sleep(1000); // its answer is in, its result not yet delivered
        search(a).setQuery("nobody_here", true);
        settle(a);
        assertEquals("Player not found", ShadowToast.getTextOfLatestToast());
        assertEquals("drumroll", a.getTitle().toString());
        // Following acts on the player the screen holds, so the stored name shows which result
        // won.
        shadowOf(a).clickMenuItem(R.id.user_follow);
        assertEquals("drumroll", a.getDatabase().getFollowUser().get(0).getUserName());
    }

    @Test
    public void searchFollowAndDefaultPlayer() {
        // The mode extra is given as a scores screen would give it; KazeRunner is loaded first so
        // it is known to the suggestions.
        UserActivity a = open(UserActivity.class, new Intent().putExtra("userName", "KazeRunner").putExtra("mode", 0)); // a score
        search(a).setQuery("demo_player", true);
        settle(a);
        assertEquals("demo_player", a.getTitle().toString());
        // "kaze" matches only KazeRunner, a player already loaded on this screen.
        assertEquals(List.of("KazeRunner"), suggestions(a, "kaze"));
        // Clicking suggestion 0 loads that player, which settle waits for.
        a.onSuggestionClick(0);
        settle(a);
        assertEquals("KazeRunner", a.getTitle().toString());

        // The follow item shows only for a player not yet followed.
        assertTrue(menu(a).findItem(R.id.user_follow).isVisible());
        shadowOf(a).clickMenuItem(R.id.user_follow);
        // The follow list is android.R.id.list, separate from the events list R.id.list.
        ListView follows = (ListView) a.findViewById(android.R.id.list);
        assertEquals("KazeRunner", text(row(follows, 0), android.R.id.text1));
        // A fresh BeatmapDatabase sees the follow, so it is stored and not only shown.
        assertEquals(1, new BeatmapDatabase().getFollowUser().size());
        // The menu is refreshed only after queued main-thread work runs, so the item's visibility
        // is checked after idling the looper.
        ShadowLooper.idleMainLooper();
        assertFalse(menu(a).findItem(R.id.user_follow).isVisible());
        search(a).setQuery("demo_player", true);
        settle(a);
        assertTrue(menu(a).findItem(R.id.user_follow).isVisible());
        // Clicking a follow loads that player; 5002 is passed as the row id.
        follows.performItemClick(row(follows, 0), 0, 5002);
        settle(a);
        assertEquals("KazeRunner", a.getTitle().toString());
        // A long click removes the follow from both the list and the database.
        follows.getOnItemLongClickListener().onItemLongClick(follows, row(follows, 0), 0, 5002);
        assertEquals(0, follows.getCount());
        assertTrue(a.getDatabase().getFollowUser().isEmpty());

        // Setting the default player writes the "default_user" preference, and a screen opened
        // with no name then loads that player.
        shadowOf(a).clickMenuItem(R.id.user_default);
        assertEquals("KazeRunner", PreferenceManager.getDefaultSharedPreferences(a).getString("default_user", null));
        assertEquals("KazeRunner", open(UserActivity.class, new Intent()).getTitle().toString());
    }

    @Test
    public void bestPerformancePagesToTheEndAndFirstPlaces() {
        // The expected time "2017-11-06 18:06" below is the one formatted in this zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        UserActivity u = open(UserActivity.class, new Intent());
        shadowOf(u).clickMenuItem(R.id.user_Best_Performance);
        // The intent the menu item started is opened as the next screen.
        BestPerformanceActivity b = open(BestPerformanceActivity.class, shadowOf(u).getNextStartedActivity());
        assertEquals("demo_player - Best Performance(osu!)", b.getTitle().toString());
        ListView list = (ListView) b.findViewById(R.id.mainListView);
        View row = row(list, 0);
        assertEquals(R.drawable.ranking_small_a, res(((ImageView) row.findViewById(R.id.performance_imageView)).getDrawable()));
        assertTrue(text(row, R.id.performance_title_textView).startsWith("Nova Line - Starlight Express Lane [Expert] ("));
        assertEquals("375pp weighted 100% (375pp) 2017-11-06 18:06", text(row, R.id.performance_pp_textView) + " "
                + text(row, R.id.performance_pp_weight_textView) + " " + text(row, R.id.performance_time_textView));
        // Pages of 5 rows: 11 rows, then an empty page ends the paging.
        for (int count : new int[]{5, 10, 11, 11}) {
            // Each scroll loads one page of up to 5 rows. After 11 rows a further page comes back
            // empty, and the count stays at 11.
            assertEquals(count, list.getCount());
            scroll(b, list);
        }
        // Once paging has ended, a scroll starts no new load, so the "task" field keeps the same
        // object.
        Object task = ReflectionHelpers.getField(b, "task");
        scroll(b, list);
        assertSame(task, ReflectionHelpers.getField(b, "task"));
        list.performItemClick(row, 0, 0);
        // A row click opens the web page for the beatmap id with the mode as m.
        assertEquals("https://osu.ppy.sh/b/200126?m=0", shadowOf(b).getNextStartedActivity().getDataString());

        shadowOf(u).clickMenuItem(R.id.user_First_Place_Ranks);
        Intent firsts = shadowOf(u).getNextStartedActivity();
        // First places are asked for with type "#1", best performances with "BP" (see leader).
        assertEquals("#1", firsts.getStringExtra("type"));
        assertEquals(1, ((ListView) open(BestPerformanceActivity.class, firsts).findViewById(R.id.mainListView)).getCount());
        // leader builds the list intent by hand for another player, mode and type; each empty list
        // gives its own toast.
        open(BestPerformanceActivity.class, leader(5005, "mania_mei", 0, "#1"));
        assertEquals("No first place ranks", ShadowToast.getTextOfLatestToast());
        open(BestPerformanceActivity.class, leader(5002, "KazeRunner", 1, "BP"));
        assertEquals("No best performance records", ShadowToast.getTextOfLatestToast());
        // A row whose time does not parse fails its page.
        b = open(BestPerformanceActivity.class, leader(5004, "Tobias", 0, "BP"));
        assertEquals("Failed to load data", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((ListView) b.findViewById(R.id.mainListView)).getCount());
    }

    @Test
    public void rankingPagesPerModeAndCountryOpensPlayersAndSurvivesRecreation() {
        PerformanceRankingActivity r = open(PerformanceRankingActivity.class, new Intent()); // the side menu's ranking
        ListView list = (ListView) r.findViewById(R.id.list);
        // The first ranking page holds four players.
        assertEquals(List.of("Catcher", "KazeRunner", "drumroll", "demo_player"), names(list));
        assertEquals("#2", text(row(list, 0), R.id.ranking_rank_textView));
        scroll(r, list);
        assertEquals(List.of("Catcher", "KazeRunner", "drumroll", "demo_player", "Alice Moon", "mania_mei"), names(list));
        // This third scroll finds no more rows, so the following one must not replace "task".
        scroll(r, list);
        Object task = ReflectionHelpers.getField(r, "task");
        scroll(r, list);
        assertSame(task, ReflectionHelpers.getField(r, "task"));
        // A row click opens that player with the ranking's current mode (0 here, 1 after the
        // switch below).
        list.performItemClick(row(list, 0), 0, 5007);
        Intent player = shadowOf(r).getNextStartedActivity();
        assertEquals("Catcher 0", player.getStringExtra("userName") + " " + player.getIntExtra("mode", -1));

        spinner(r).setSelection(1);
        settle(r);
        assertEquals(List.of("drumroll", "demo_player"), names(list));
        list.performItemClick(row(list, 0), 0, 5006);
        assertEquals(1, shadowOf(r).getNextStartedActivity().getIntExtra("mode", -1));
        // Clicking the flag opens the ranking for that row's country.
        row(list, 0).findViewById(R.id.ranking_flag_imageView).performClick();
        Intent country = shadowOf(r).getNextStartedActivity();
        assertEquals("JP", country.getStringExtra("country"));

        // buildActivity is used here instead of open() to keep the controller for recreate.
        ActivityController<PerformanceRankingActivity> jp = Robolectric.buildActivity(PerformanceRankingActivity.class, country).setup();
        settle(jp.get());
        assertEquals("Japan - Performance Ranking", jp.get().getTitle().toString());
        assertEquals(List.of("KazeRunner", "drumroll"), names((ListView) jp.get().findViewById(R.id.list)));
        // No settle follows recreate, so the rows must be there as soon as the new activity is set
        // up.
        jp.recreate();
        assertEquals(List.of("KazeRunner", "drumroll"), names((ListView) jp.get().findViewById(R.id.list)));

        UserActivity u = open(UserActivity.class, new Intent());
        // The country area of the profile header opens the ranking for the player's country.
        row((ListView) u.findViewById(R.id.list), 0).findViewById(R.id.userCountryContainer).performClick();
        assertEquals("CN", shadowOf(u).getNextStartedActivity().getStringExtra("country"));
    }

    @Test
    public void playersSeenInRankingsAndScoresReachSuggestionsButRowsWithoutIdDoNot() {
        open(PerformanceRankingActivity.class, new Intent()); // Tobias's row links by name
        UserActivity a = open(UserActivity.class, new Intent());
        assertEquals(List.of("Catcher"), suggestions(a, "catch"));
        // The cursor is kept to check that the next suggestion query closes it when replacing it.
        Cursor replaced = search(a).getSuggestionsAdapter().getCursor();
        assertEquals(List.of(), suggestions(a, "tob"));
        assertTrue(replaced.isClosed());
        // Tobias appears in this beatmap's scores with an id, so from then on he is suggested.
        open(ScoresActivity.class, new Intent().putExtra("beatmapId", 200101).putExtra("mode", 0));
        assertEquals(List.of("Tobias"), suggestions(a, "tob"));
    }

    /**
     * The component is set on the intent, so both new Intent() and an intent taken from
     * getNextStartedActivity can be opened; setup() runs create, start and resume, and then the
     * first load is waited for.
     */
    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup().get();
        settle(activity);
        return activity;
    }

    private static Intent leader(int userId, String userName, int mode, String type) {
        return new Intent().putExtra("userId", userId).putExtra("userName", userName).putExtra("mode", mode).putExtra("type", type);
    }

    /** Waits until the screen's load has finished. */
    private static void settle(Activity activity) {
        TestSupport.waitFor(() -> ReflectionHelpers.<AsyncTask<?, ?, ?>>getField(activity, "task").getStatus() == AsyncTask.Status.FINISHED);
    }

    /** The action bar's mode spinner, on a laid-out screen (a spinner takes a new selection in layout). */
    private static IcsSpinner spinner(SherlockFragmentActivity activity) {
        // The decor view is measured and laid out at a fixed 480x800, EXACTLY, so that the spinner
        // goes through layout; the spinner is the first child of the action bar's custom view.
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        return (IcsSpinner) ((ViewGroup) activity.getSupportActionBar().getCustomView()).getChildAt(0);
    }

    /** The list's scroll coming to rest, then the page it loads. */
    private static void scroll(Activity activity, ListView list) {
        ((AbsListView.OnScrollListener) ReflectionHelpers.getField(list, "mOnScrollListener"))
                .onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        settle(activity);
    }

    /** The options menu ActionBarSherlock keeps for the screen. */
    private static Menu menu(Activity activity) {
        // getSherlock is private to the activity, so it is called by reflection, and its mMenu
        // field is read.
        return ReflectionHelpers.getField(ReflectionHelpers.callInstanceMethod(activity, "getSherlock"), "mMenu");
    }

    private static SearchView search(UserActivity activity) {
        // The search box is the action view of the first menu item.
        return (SearchView) menu(activity).getItem(0).getActionView();
    }

    /** The names the search box suggests for text. */
    private static List<String> suggestions(UserActivity activity, String text) {
        SearchView search = search(activity);
        search.setQuery("", false); // the box tells only of changed text
        search.setQuery(text, false);
        // Suggestions load in "queryTextTask", separate from the screen's "task", so that field is
        // waited on instead.
        TestSupport.waitFor(() -> ReflectionHelpers.<AsyncTask<?, ?, ?>>getField(activity, "queryTextTask").getStatus() == AsyncTask.Status.FINISHED);
        List<String> names = new ArrayList<>();
        Cursor cursor = search.getSuggestionsAdapter().getCursor();
        // A null cursor yields an empty list.
        for (int i = 0; cursor != null && i < cursor.getCount(); i++) {
            cursor.moveToPosition(i);
            names.add(cursor.getString(cursor.getColumnIndex("user")));
        }
        return names;
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            names.add(text(row(list, i), R.id.ranking_name_textView));
        }
        return names;
    }

    private static View row(ListView list, int position) {
        // A null convertView makes the adapter build a view for the row each time this is called.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static int res(Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }
}
