/*
 * Robolectric tests that run DifficultyActivity and ScoresActivity against the servers TestSupport
 * starts, plus direct checks of rows from DifficultyListAdapter, ScoreListAdapter and
 * BestPerformanceAdapter. Each activity test builds its activity from the intent extras the app
 * itself sends. It then uses loaded to wait until the list has the expected row count and to lay
 * the list out, and reads rows by view id through text, texts and resId. Background loads deliver
 * on the main looper, so each read follows a waitFor that idles it. Native graphics mode lets the
 * radar chart draw into a real bitmap, which filled then samples.
 */
package com.myapp.downloader.beatmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.actionbarsherlock.internal.widget.IcsSpinner;
import com.google.gson.Gson;
import com.myapp.downloader.R;
import com.myapp.downloader.TestSupport;
import com.myapp.downloader.activity.DifficultyActivity;
import com.myapp.downloader.activity.GamePlayActivity;
import com.myapp.downloader.activity.ScoresActivity;
import com.myapp.downloader.activity.UserActivity;
import com.myapp.downloader.adapter.BestPerformanceAdapter;
import com.myapp.downloader.adapter.DifficultyListAdapter;
import com.myapp.downloader.adapter.ScoreListAdapter;
import com.myapp.downloader.bean.BeatmapTopRank;
import com.myapp.downloader.bean.Difficulty;
import com.myapp.downloader.bean.Score;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** A set's difficulties (DifficultyActivity) and a difficulty's scores (ScoresActivity). */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DifficultyScoresTest {

    /**
     * Runs before every test; the servers themselves start only once per JVM.
     */
    @Before
    public void setUp() {
        TestSupport.startServers();
    }

    @Test
    public void detailsListDifficultiesEasiestFirstWithChartBackgroundAndGameplay() {
        // The intent MainActivity's "details" row action builds for set 100108 (stored as Hard 3.95, Extra 5.61, Oni 4.7).
        DifficultyActivity activity = Robolectric.buildActivity(DifficultyActivity.class,
                new Intent().putExtra("beatmapSetId", 100108)).setup().get();
        // Set 100108 has three difficulties.
        ListView list = loaded(activity.findViewById(R.id.listview), 3);
        // Advances the main looper's clock by 1.5 s so work posted there with a delay has run
        // before the rows are read.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        // Rows are sorted easiest first by rating: Hard 3.95 at 0, then Oni 4.7, then Extra 5.61.
        View row = list.getChildAt(0);
        assertEquals("Difficulty: Oni (Forgemaster)", text(list.getChildAt(1), R.id.difficultyVersionTextView));
        assertEquals("Difficulty: Extra (Forgemaster)", text(list.getChildAt(2), R.id.difficultyVersionTextView));
        // This set has no source, so the source line is just its label.
        assertEquals(Arrays.asList("Iron Heart", "Steelborn", "Difficulty: Hard (Forgemaster)", "Rating: 3.95",
                        "Length: 02:22 BPM: 200.0 PlayCount: 18881 PassCount: 7165 Ranked", "Source: "),
                texts(row, R.id.difficultyTitleTextView, R.id.difficultyArtistTextView, R.id.difficultyVersionTextView,
                        R.id.difficultyStars, R.id.difficultyLengthTextView, R.id.difficultySourceTextView));
        // Each row's mode icon follows its own difficulty: Hard is standard, Oni is Taiko.
        assertEquals(R.drawable.mode_osu, resId(row.findViewById(R.id.difficultyModeImageView)));
        assertEquals(R.drawable.mode_taiko, resId(list.getChildAt(1).findViewById(R.id.difficultyModeImageView)));
        assertEquals(3.95f, ((RatingBar) row.findViewById(R.id.difficultyRatingBar)).getRating(), 0.01f);

        // The radar chart: along each spoke (rating, CS, OD, AR, HP) the filled polygon ends at the row's value of 0-10.
        View chart = row.findViewById(R.id.chart);
        Bitmap bitmap = Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888);
        chart.draw(new Canvas(bitmap));
        // Chart radius is half the shorter side less 16 dp; for example, a 200 px square at
        // density 1 gives 84 px.
        float radius = Math.min(bitmap.getWidth(), bitmap.getHeight()) / 2f - 16 * chart.getResources().getDisplayMetrics().density;
        // Hard's rating, CS, OD, AR and HP, in spoke order.
        float[] values = {3.95f, 4, 7, 8.5f, 6};
        for (int j = 0; j < 5; j++) {
            // Probes at 80% and 125% of where the edge should lie. For the rating spoke (3.95)
            // that is 0.316 and 0.494 of the radius, so an edge misplaced by more than about a
            // fifth fails.
            assertTrue("inside spoke " + j, filled(bitmap, j, radius * values[j] / 10 * 0.8f));
            assertTrue("outside spoke " + j, !filled(bitmap, j, radius * values[j] / 10 * 1.25f));
        }

        // A long press asks, then the background image goes to DownloadManager, saved in Downloads.
        list.getOnItemLongClickListener().onItemLongClick(list, row, 0, list.getItemIdAtPosition(0));
        // The long press opens a confirmation dialog; the download is queued only after the
        // positive button.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.download_bg), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // Exactly one request, so the image is queued once per confirmation.
        assertEquals(1, shadowOf(dm).getRequestCount());
        DownloadManager.Request request = shadowOf(dm).getRequest(0);
        assertEquals("http://bloodcat.com/osu/i/200119", shadowOf(request).getUri().toString());
        // File name is "<set id>(<beatmap id>).jpg" in the public Downloads directory.
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "100108(200119).jpg").getPath(),
                shadowOf(request).getDestination().getPath());

        // The gameplay button opens the gameplay page for this beatmap.
        row.findViewById(R.id.preview_gameplay).performClick();
        Intent gameplay = shadowOf(activity).getNextStartedActivity();
        assertEquals(GamePlayActivity.class.getName(), gameplay.getComponent().getClassName());
        // The gameplay page gets the beatmap id, not the set id.
        assertEquals(200119, gameplay.getIntExtra("id", 0));

        // A failed load (the network is gone) toasts.
        String port = System.getProperty("https.proxyPort");
        // With the HTTPS proxy port at 1, where nothing listens, the reload cannot connect. The
        // finally block puts the port back so later requests reach the servers again.
        System.setProperty("https.proxyPort", "1");
        try {
            activity.onRefresh();
            TestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);
        } finally {
            System.setProperty("https.proxyPort", port);
        }
        assertEquals(activity.getString(R.string.failed_to_load_data), ShadowToast.getTextOfLatestToast());

        // An error object instead of the list toasts too.
        ShadowToast.reset();
        // Set 100104 answers with an error object. The reset above clears the earlier toast so
        // this waitFor only passes on a new one.
        Robolectric.buildActivity(DifficultyActivity.class, new Intent().putExtra("beatmapSetId", 100104)).setup();
        TestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.failed_to_load_data), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scoresListRowsSwitchModeAndOpenThePlayer() {
        // A tap on ranked set 100101's "Hard" (beatmap 200103) in the details list opens its scores.
        DifficultyActivity details = Robolectric.buildActivity(DifficultyActivity.class,
                new Intent().putExtra("beatmapSetId", 100101)).setup().get();
        // Set 100101 has four difficulties.
        ListView difficulties = loaded(details.findViewById(R.id.listview), 4);
        // Position 2 of the easiest-first list is Hard, beatmap 200103.
        shadowOf(difficulties).performItemClick(2);
        // Feeding the intent DifficultyActivity started into ScoresActivity checks the extras it
        // actually sends.
        ScoresActivity activity = Robolectric.buildActivity(ScoresActivity.class, shadowOf(details).getNextStartedActivity()).setup().get();
        // Title is "<song title>(<difficulty name>)".
        assertEquals("Kokoro no Kagi(Hard)", activity.getTitle().toString());
        ListView list = loaded(activity.findViewById(R.id.list), 6);
        View row = list.getChildAt(0);
        assertEquals(R.drawable.ranking_s, resId(row.findViewById(R.id.scoreRankImageView)));
        // The score line carries digit grouping and the max combo in parentheses. The mods column
        // has short names, and the hits line ends with the long names.
        assertEquals(Arrays.asList("#1", "Alice Moon", "Score: 808,020 (252x)", "DT", "93.78%",
                        "300:229  100:21  50:2  Miss:0    Mod:DoubleTime", "2017-09-30 08:54:30"),
                texts(row, R.id.scorePositionTextView, R.id.scoreUsernameTextView, R.id.scoreScoreTextView, R.id.scoreModsTextView,
                        R.id.scorePercentageTextView, R.id.scoreHitsTextView, R.id.scoreAchievedDateTextView));

        // The action bar's mode spinner reloads in Taiko: one score there, accuracy left blank.
        IcsSpinner spinner = (IcsSpinner) ((ViewGroup) activity.getSupportActionBar().getCustomView()).getChildAt(0);
        // The mode spinner is the first child of the action bar's custom view; position 1 is
        // Taiko.
        spinner.setSelection(1);
        // Changing mode reloads the list, which now holds one score.
        list = loaded(list, 1);
        // In Taiko the accuracy text stays empty, and no mods gives "" in short form and "None" in
        // long form.
        assertEquals(Arrays.asList("drumroll", "Score: 1,204,566 (344x)", "", "", "300:301  100:38  50:0  Miss:5    Mod:None"),
                texts(list.getChildAt(0), R.id.scoreUsernameTextView, R.id.scoreScoreTextView, R.id.scoreModsTextView,
                        R.id.scorePercentageTextView, R.id.scoreHitsTextView));

        // A tap opens the player in that mode.
        shadowOf(list).performItemClick(0);
        Intent user = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserActivity.class.getName(), user.getComponent().getClassName());
        assertEquals("drumroll", user.getStringExtra("userName"));
        // The player screen opens in the mode the list was showing.
        assertEquals(1, user.getIntExtra("mode", 0));
    }

    @Test
    public void onlyRankedApprovedAndQualifiedOpenScoresInTheirModeAndEachStatusHasItsLabel() {
        // Sets of each other state: approved, qualified, pending, graveyard, WIP.
        int[] sets = {100103, 100105, 100106, 100107, 100110}, sizes = {4, 2, 2, 1, 1};
        String[] labels = {"Approved", "Qualified", "Pending", "Graveyard", "WIP"};
        for (int i = 0; i < sets.length; i++) {
            DifficultyActivity activity = Robolectric.buildActivity(DifficultyActivity.class,
                    new Intent().putExtra("beatmapSetId", sets[i])).setup().get();
            ListView list = loaded(activity.findViewById(R.id.listview), sizes[i]);
            assertTrue(labels[i], text(list.getChildAt(0), R.id.difficultyLengthTextView).endsWith(" " + labels[i]));
            shadowOf(list).performItemClick(0);
            Intent started = shadowOf(activity).getNextStartedActivity();
            // Only approved and qualified (i 0 and 1) start ScoresActivity on a tap; pending,
            // graveyard and WIP rows start nothing.
            assertEquals(labels[i], i < 2, started != null);
            if (i == 0) {
                // Thunder Drums' Kantan is a Taiko difficulty: its scores open in Taiko, accuracy left blank.
                ScoresActivity scores = Robolectric.buildActivity(ScoresActivity.class, started).setup().get();
                assertEquals("", text(loaded(scores.findViewById(R.id.list), 1).getChildAt(0), R.id.scorePercentageTextView));
            }
        }
    }

    @Test
    public void lengthShowsHoursOnlyPastAnHour() {
        Gson gson = new Gson();
        // Gson fills only hit_length and approved, which is enough for the length line.
        ArrayList<Difficulty> data = new ArrayList<>(Arrays.asList(gson.fromJson("{hit_length:3725,approved:1}", Difficulty.class),
                gson.fromJson("{hit_length:185,approved:1}", Difficulty.class)));
        DifficultyListAdapter adapter = new DifficultyListAdapter(RuntimeEnvironment.getApplication(), data);
        // 3725 s is 1 h 2 min 5 s, so the hour field appears as "01:02:05"; 185 s is 3 min 5 s,
        // shown as "03:05" with no hour field.
        assertTrue(text(adapter.getView(0, null, null), R.id.difficultyLengthTextView).startsWith("Length: 01:02:05 "));
        assertTrue(text(adapter.getView(1, null, null), R.id.difficultyLengthTextView).startsWith("Length: 03:05 "));
    }

    @Test
    public void scoreAccuracyAndModNames() {
        // For row 0, the expected accuracy equals (300·100 + 100·10) / (300·(100+10+0+2)) =
        // 31000/33600 = 92.26%.
        ScoreListAdapter adapter = new ScoreListAdapter(RuntimeEnvironment.getApplication(), new ArrayList<>(Arrays.asList(
                score(576 | 8, 100, 10, 0, 2), score(0, 50, 0, 50, 0), score(1 | 2 | 4096 | 32768, 1, 0, 0, 0), score(128 | 2048 | 8192, 1, 0, 0, 0))));
        // Nightcore (with its DoubleTime bit) names only Nightcore; trailing commas are dropped.
        assertEquals(Arrays.asList("HD,NC", "92.26%", "300:100  100:10  50:0  Miss:2    Mod:Hidden,Nightcore"),
                texts(adapter.getView(0, null, null), R.id.scoreModsTextView, R.id.scorePercentageTextView, R.id.scoreHitsTextView));
        // Row 1: (300·50 + 50·50) / (300·100) = 17500/30000 = 58.33%. Mods 0 gives an empty short
        // list and "None".
        assertEquals(Arrays.asList("", "58.33%", "300:50  100:0  50:50  Miss:0    Mod:None"),
                texts(adapter.getView(1, null, null), R.id.scoreModsTextView, R.id.scorePercentageTextView, R.id.scoreHitsTextView));
        assertEquals(Arrays.asList("NF,EZ,SO,4k", "300:1  100:0  50:0  Miss:0    Mod:NoFail,Easy,SpunOut,key4"),
                texts(adapter.getView(2, null, null), R.id.scoreModsTextView, R.id.scoreHitsTextView));
        // For this mask even the short mods column shows full names.
        assertEquals("Relax,Autoplay,Autopilot", text(adapter.getView(3, null, null), R.id.scoreModsTextView));
    }

    @Test
    public void unknownRankImageSourcesFallBack() {
        ArrayList<BeatmapTopRank> ranks = new ArrayList<>();
        // SH and XH have their own small rank drawables, and F falls back to ic_action_picture.
        for (String src : new String[]{"/images/SH_small.png", "/images/XH_small.png", "/images/F_small.png"}) {
            BeatmapTopRank rank = new BeatmapTopRank();
            rank.setImgSource(src);
            rank.setWeight("");
            ranks.add(rank);
        }
        BestPerformanceAdapter adapter = new BestPerformanceAdapter(RuntimeEnvironment.getApplication(), ranks);
        int[] expected = {R.drawable.ranking_small_sh, R.drawable.ranking_small_xh, R.drawable.ic_action_picture};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(ranks.get(i).getImgSource(), expected[i], resId(adapter.getView(i, null, null).findViewById(R.id.performance_imageView)));
        }
    }

    /**
     * Only rank, mods and the four hit counts are set; everything else keeps its default.
     */
    private static Score score(int mods, int count300, int count100, int count50, int misses) {
        Score score = new Score();
        score.setRank("A");
        score.setEnabledMods(mods);
        score.setCount300(count300);
        score.setCount100(count100);
        score.setCount50(count50);
        score.setCountmiss(misses);
        return score;
    }

    /** Waits for the list to hold count rows, then lays it out so its rows exist. */
    private static ListView loaded(View view, int count) {
        ListView list = (ListView) view;
        TestSupport.waitFor(() -> list.getCount() == count);
        // A ListView creates its child rows only during layout, so a fixed 480×3000 pass gives
        // getChildAt real rows for every list these tests load.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 3000);
        return list;
    }

    /** Whether the point at distance r on spoke j (0 at the top, clockwise) has the chart's blue fill. */
    private static boolean filled(Bitmap bitmap, int j, float r) {
        // 270° plus 72° per spoke: with screen y growing downward, j=0 points straight up and j=1
        // (342°) up and to the right, so spokes run clockwise.
        double angle = Math.toRadians(270 + 72 * j);
        int pixel = bitmap.getPixel(Math.round(bitmap.getWidth() / 2f + r * (float) Math.cos(angle)),
                Math.round(bitmap.getHeight() / 2f + r * (float) Math.sin(angle)));
        // Counts a pixel as filled only when it is strongly blue with little red, which rejects
        // white or grey background pixels.
        return Color.blue(pixel) > 150 && Color.red(pixel) < 120;
    }

    private static int resId(View image) {
        // Robolectric records which resource id the ImageView's drawable was loaded from.
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static List<String> texts(View row, int... ids) {
        ArrayList<String> texts = new ArrayList<>();
        for (int id : ids) {
            texts.add(text(row, id));
        }
        return texts;
    }
}
