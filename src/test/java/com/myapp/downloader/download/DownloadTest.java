/*
 * Exercises downloading sets end to end, starting either from long-presses in the main list or
 * from intents built directly. Each intent is parcelled as the system would deliver it and queued
 * through DownloadService.onStartCommand. The service's beatmap list is read as a list of download
 * states. The downloads screen, bound to that same service instance, is measured and tapped to
 * pause, resume, remove and clear rows. To catch a download partway through, the test thread holds
 * the monitor of LocalBroadcastManager's receiver map, which a worker needs for each progress
 * broadcast. The service and main-activity controllers are shared fields that tearDown destroys.
 */
package com.myapp.downloader.download;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.myapp.downloader.R;
import com.myapp.downloader.TestSupport;
import com.myapp.downloader.activity.DownloadsActivity;
import com.myapp.downloader.activity.MainActivity;
import com.myapp.downloader.activity.WebViewActivity;
import com.myapp.downloader.bean.Beatmap;
import com.myapp.downloader.service.DownloadService;
import com.myapp.downloader.util.BeatmapDatabase;
import com.myapp.downloader.widget.UnZipper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Downloads from the main list through DownloadService, the downloads screen, the human check. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class DownloadTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The songs folder where finished archives, id.tmp partial files and unzipped folders are
     * checked.
     */
    private final File folder = new File(Environment.getExternalStorageDirectory(), "osu!droid/Songs");
    /**
     * Set by longPress; tearDown destroys it when present.
     */
    private ActivityController<MainActivity> main;
    /**
     * Set by start(); some tests replace it with a freshly created service to see what the list
     * keeps across a restart.
     */
    private ServiceController<DownloadService> service;
    /**
     * The downloads screen's list, set by screen() and used by row and tap.
     */
    private ListView rows;

    @Before
    public void setUp() {
        TestSupport.startServers();
        // A stored session value lets downloads pass the server's human check; humanCheck removes
        // it to force a failure.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("sess", "s1").commit();
    }

    @After
    public void tearDown() {
        if (service != null) service.destroy();
        if (main != null) main.destroy();
    }

    @Test
    public void threeDownloadsFromTheMainList() throws Exception {
        // With unzip on, each finished archive should also be extracted into a folder of the same
        // name.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("unzip", true).commit();
        List<Intent> intents = longPress(100101, 100102, 100108);
        DownloadService s = start();
        // This thread's own receiver registration inside screen() still gets through while it
        // holds the lock, because Java monitors are reentrant.
        synchronized (ticks()) {
            start(intents);
            // The first two sets start (1) and the third waits (0), as the Waiting text on row 2
            // confirms.
            assertEquals("[1, 1, 0]", states(s));
            screen(s);
            assertEquals("Waiting", row(2));
        }
        assertEquals(10000, shadowOf(s).getLastForegroundNotificationId());
        // The start toast uses the unicode title.
        assertTrue(ShadowToast.showedToast("Start downloading 心の鍵"));
        // Leaving the synchronized block lets the held workers send their ticks and run to the
        // end.
        TestSupport.waitFor(() -> states(s).equals("[2, 2, 2]"));
        assertEquals("Finished", row(0));
        assertEquals(100, ((ProgressBar) rows.getChildAt(0).findViewById(R.id.progressBar)).getProgress());
        BeatmapDatabase db = new BeatmapDatabase();
        db.openDatabase(app);
        // Each name is the set id, then artist and title, so the first six characters are the id,
        // e.g. 100101.
        for (String name : new String[]{"100101 Hoshizora Band - Kokoro no Kagi", "100102 Digital Drift - Neon Skyline", "100108 Steelborn - Iron Heart"}) {
            int id = Integer.parseInt(name.substring(0, 6));
            // The archive is exactly as long as the full server response, and no temp file is left
            // behind.
            assertEquals(size(id), new File(folder, name + ".osz").length());
            assertFalse(new File(folder, id + ".tmp").exists());
            assertTrue(new File(folder, name).list().length > 0); // unzipped
            // Each finished set is also recorded in the beatmap database.
            assertTrue(db.hasBeatmap(id));
        }
        assertTrue(ShadowToast.showedToast("100108 Iron Heart Download complete"));
        assertTrue(ShadowToast.showedToast("Unzipped"));
        // After the last download, the foreground notification is stopped and removed.
        assertTrue(shadowOf(s).isForegroundStopped() && shadowOf(s).getNotificationShouldRemoved());
        service.destroy();
        // A new service instance starts from what the old one saved, so the three finished rows
        // come back as [2, 2, 2].
        service = Robolectric.buildService(DownloadService.class).create();
        assertEquals("[2, 2, 2]", states(service.get()));
    }

    @Test
    public void tapPausesAndResumes() throws Exception {
        List<Intent> intents = longPress(100101, 100102);
        DownloadService s = start();
        File tmp = new File(folder, "100101.tmp");
        synchronized (ticks()) { // the worker stops at its first progress tick
            s.onStartCommand(intents.get(0), 0, 1);
            // The private waitFor only polls and never idles the main looper, so it can run while
            // this thread holds the lock.
            waitFor(() -> s.getBeatmapList().get(0).downloadSize > 0);
            screen(s);
            // The row shows downloaded and total megabytes with a percentage; the small archive
            // rounds to 0.00 of 0.01 MB.
            assertTrue(row(0).matches("0\\.00 MB/0\\.01 MB \\d+ %"));
            // Tapping a running row asks it to pause, but the worker reacts only once the lock is
            // released.
            tap(0);
        }
        Beatmap first = s.getBeatmapList().get(0);
        // isSwitchingState stays true until the worker has actually stopped, so Paused is read
        // only afterwards.
        TestSupport.waitFor(() -> !first.isSwitchingState);
        assertEquals("Paused", row(0));
        long kept = tmp.length();
        // The temp file holds part of the archive, more than 0 and less than the full size, which
        // the resume depends on.
        assertTrue(kept > 0 && kept < size(100101));
        tap(0); // resumes with Range from the kept bytes
        TestSupport.waitFor(() -> first.getDownloadState() == 2);
        assertEquals(size(100101), new File(folder, "100101 Hoshizora Band - Kokoro no Kagi.osz").length());

        // With pause-resume support off, pausing drops both the temp file and the byte count.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pauseResumeSupport", false).commit();
        File tmp2 = new File(folder, "100102.tmp");
        synchronized (ticks()) {
            // Calling onStartCommand directly with startId 2 adds the second set to the same
            // running service.
            s.onStartCommand(intents.get(1), 0, 2);
            waitFor(() -> s.getBeatmapList().get(1).downloadSize > 0);
            tap(1);
        }
        Beatmap second = s.getBeatmapList().get(1);
        TestSupport.waitFor(() -> !second.isSwitchingState);
        assertFalse(tmp2.exists());
        // With downloadSize back at 0, the resume has no kept bytes to ask a Range for.
        assertEquals(0, second.downloadSize);
        tap(1); // starts again from 0
        TestSupport.waitFor(() -> second.getDownloadState() == 2);
        assertEquals(size(100102), new File(folder, "100102 Digital Drift - Neon Skyline.osz").length());
    }

    @Test
    public void longPressAndMenu() throws Exception {
        // 100101 and 100102 start while 100109 waits.
        List<Intent> intents = longPress(100101, 100102, 100109);
        DownloadService s = start();
        DownloadsActivity screen;
        synchronized (ticks()) {
            for (Intent intent : intents) s.onStartCommand(intent, 0, 1);
            // Both running downloads are now held at their first tick.
            waitFor(() -> s.getBeatmapList().get(0).downloadSize > 0 && s.getBeatmapList().get(1).downloadSize > 0);
            screen = screen(s);
            rows.getOnItemLongClickListener().onItemLongClick(rows, null, 0, 0); // running: cancelled and removed
            // The first removal has shifted the list, so position 1 is now 100109, and 100102 is
            // left as the only row.
            rows.getOnItemLongClickListener().onItemLongClick(rows, null, 1, 1); // waiting: removed, temp deleted
            TestSupport.waitFor(() -> s.getBeatmapList().size() == 1 && s.getBeatmapList().get(0).getDownloadState() == 1);
            // Pause-all arrives while 100102's worker is still held, so the pause lands partway
            // through the download.
            shadowOf(screen).clickMenuItem(R.id.downloads_pause_all);
            ShadowLooper.idleMainLooper();
        }
        // The cancelled set's temp file goes away, and the remaining row finishes switching.
        TestSupport.waitFor(() -> !new File(folder, "100101.tmp").exists() && !s.getBeatmapList().get(0).isSwitchingState);
        assertEquals("Paused", row(0));
        // The paused set keeps its partial temp file for resuming.
        assertTrue(new File(folder, "100102.tmp").length() > 0);
        shadowOf(screen).clickMenuItem(R.id.downloads_resume_all);
        TestSupport.waitFor(() -> states(s).equals("[2]"));
        assertEquals(size(100102), new File(folder, "100102 Digital Drift - Neon Skyline.osz").length());
        View empty = screen.findViewById(R.id.animation_imageView);
        // The empty-list image stays hidden while any row exists and shows again once
        // clear-finished empties the list.
        assertEquals(View.GONE, empty.getVisibility());
        shadowOf(screen).clickMenuItem(R.id.downloads_clear_finished);
        TestSupport.waitFor(() -> s.getBeatmapList().isEmpty());
        assertEquals(View.VISIBLE, empty.getVisibility());
    }

    @Test
    public void resumeAllAndClearFinishedWhileRowsChangeThenTheScreenCloses() throws Exception {
        // The intents are built directly, so the main activity is never created in this test.
        List<Intent> intents = intents(100101, 100102, 100108);
        DownloadService s = start();
        DownloadsActivity screen;
        synchronized (ticks()) {
            for (Intent intent : intents) s.onStartCommand(intent, 0, 1);
            // Only the first set runs; the other two wait.
            waitFor(() -> s.getBeatmapList().get(0).downloadSize > 0);
            screen = screen(s);
            tap(0); // paused
            tap(2); // waiting, paused
        }
        // Once released, 100102 runs to the end while 100101 and 100108 stay paused, giving [3, 2,
        // 3].
        TestSupport.waitFor(() -> states(s).equals("[3, 2, 3]") && !s.getBeatmapList().get(0).isSwitchingState);
        synchronized (ticks()) {
            // Resume-all restarts both paused rows, and the held lock stops 100101 again at its
            // first tick.
            shadowOf(screen).clickMenuItem(R.id.downloads_resume_all);
            TestSupport.waitFor(() -> s.getBeatmapList().get(0).getDownloadState() == 1);
            // Position 1 is the finished 100102, removed while resume-all is still in progress.
            rows.getOnItemLongClickListener().onItemLongClick(rows, null, 1, 1); // the finished row goes meanwhile
        }
        // Both resumed sets finish, giving [2, 2].
        TestSupport.waitFor(() -> states(s).equals("[2, 2]"));
        shadowOf(screen).clickMenuItem(R.id.downloads_clear_finished);
        Thread.sleep(500); // the finished rows are found; the main thread has not run since
        assertEquals(2, rows.getAdapter().getCount()); // the rows shown change on the main thread only
        TestSupport.waitFor(() -> s.getBeatmapList().isEmpty());

        // This is the same map object that ticks() locks on, and its size counts the registered
        // receivers.
        Map<?, ?> receivers = (Map<?, ?>) ticks();
        int before = receivers.size();
        ActivityController<DownloadsActivity> closed = Robolectric.buildActivity(DownloadsActivity.class).setup();
        ShadowLooper.idleMainLooper();
        // An open downloads screen registers one local receiver and destroying it unregisters it,
        // so the count returns to before.
        assertEquals(before + 1, receivers.size());
        closed.destroy();
        assertEquals(before, receivers.size());
    }

    @Test
    public void resumeFromAServerIgnoringRangeAndChunkedDownload() throws Exception {
        List<Intent> intents = intents(100109, 100104); // the server ignores Range for the first, sends the second chunked
        DownloadService s = start();
        synchronized (ticks()) {
            s.onStartCommand(intents.get(0), 0, 1);
            waitFor(() -> s.getBeatmapList().get(0).downloadSize > 0);
            screen(s);
            // The first download is paused while held at its first tick.
            tap(0);
        }
        Beatmap first = s.getBeatmapList().get(0);
        TestSupport.waitFor(() -> !first.isSwitchingState);
        // The partial temp file is kept.
        assertTrue(new File(folder, "100109.tmp").length() > 0);
        tap(0); // the whole file comes again
        TestSupport.waitFor(() -> first.getDownloadState() == 2);
        // The final length equals the full size exactly, so the fresh copy replaced the kept bytes
        // instead of adding to them.
        assertEquals(size(100109), new File(folder, "100109 Marine Post - Ocean Letters.osz").length());
        // The second set goes to the same service with startId 2.
        s.onStartCommand(intents.get(1), 0, 2);
        TestSupport.waitFor(() -> s.getBeatmapList().get(1).getDownloadState() == 2);
        // The chunked response still yields the whole archive.
        assertEquals(size(100104), new File(folder, "100104 Candy Rain - Fruit Parade.osz").length());
    }

    @Test
    public void humanCheck() throws Exception {
        // Without a session the request meets the human check, and the row fails with state -1.
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove("sess").commit();
        DownloadService s = start(longPress(100101));
        TestSupport.waitFor(() -> states(s).equals("[-1]"));
        assertTrue(ShadowToast.showedToast("100101 Kokoro no Kagi Download failed"));
        // The failure opens a web page for the set, where the check can be passed.
        Intent check = shadowOf(main.get()).getNextStartedActivity();
        assertEquals("http://bloodcat.com/osu/s/100101", check.getStringExtra("url"));
        assertEquals(WebViewActivity.class.getName(), check.getComponent().getClassName());
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, check).setup().get();
        WebView view = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        // The cookie is read straight from the check endpoint, with redirects off so the first
        // response's Set-Cookie is kept.
        HttpURLConnection human = (HttpURLConnection) new URL("http://bloodcat.com/osu/human?next=/osu/s/100101").openConnection();
        human.setInstanceFollowRedirects(false);
        String cookie = human.getHeaderField("Set-Cookie"); // what the site sets once the check is passed
        CookieManager.getInstance().setCookie(check.getStringExtra("url"), cookie);
        // A finished page load makes the activity read the cookie stored for the URL.
        shadowOf(view).getWebViewClient().onPageFinished(view, view.getUrl());
        assertTrue(web.isFinishing());
        // The value stored under sess is the cookie's value between "obm_human=" and the first
        // ';'.
        assertEquals(cookie.substring("obm_human=".length(), cookie.indexOf(';')), PreferenceManager.getDefaultSharedPreferences(app).getString("sess", ""));
        // The web view's user agent string is stored under user_agent as well.
        assertEquals(view.getSettings().getUserAgentString(), PreferenceManager.getDefaultSharedPreferences(app).getString("user_agent", ""));
        screen(s);
        // Tapping the failed row retries it, now with the stored session.
        tap(0);
        TestSupport.waitFor(() -> states(s).equals("[2]"));
        assertEquals(size(100101), new File(folder, "100101 Hoshizora Band - Kokoro no Kagi.osz").length());
    }

    @Test
    public void failedDownloads() throws Exception {
        // With pause-resume off, a failure should delete the temp file and reset the count.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pauseResumeSupport", false).commit();
        folder.mkdirs();
        File tmp = new File(folder, "100107.tmp"); // left from an earlier try
        // Three bytes in the temp file match the downloadSize of 3 set below, as if a try had
        // stopped after three bytes.
        Files.write(tmp.toPath(), new byte[]{1, 2, 3});
        DownloadService s = start(intents(999, 100107, 100110)); // not on the server, no Content-Disposition, file name ".."
        s.getBeatmapList().get(1).downloadSize = 3;
        TestSupport.waitFor(() -> states(s).equals("[-1, -1, -1]"));
        // Titles are "t" + id, so the toast reads e.g. "999 t999 Download failed".
        for (int id : new int[]{999, 100107, 100110}) assertTrue(ShadowToast.showedToast(id + " t" + id + " Download failed"));
        // Both the leftover three bytes and the count are cleared after the failure.
        assertFalse(tmp.exists());
        assertEquals(0, s.getBeatmapList().get(1).downloadSize);
    }

    @Test
    public void notQueuedTwiceKeptAcrossRestartBrokenArchive() throws Exception {
        // 100101 and 100108 are sent twice; the repeats are refused and the list keeps three
        // entries.
        DownloadService s = start(intents(100101, 100102, 100108, 100101, 100108));
        assertEquals("[1, 1, 0]", states(s));
        assertEquals("This set is already in the download list", ShadowToast.getTextOfLatestToast());
        assertEquals(5, ShadowToast.shownToastCount()); // three starts, two refusals
        service.destroy();
        service = Robolectric.buildService(DownloadService.class).create();
        // After a restart, the unfinished rows come back paused (3), whether they were running or
        // waiting before.
        assertEquals("[3, 3, 3]", states(service.get()));

        File broken = new File(folder, "100109 Marine Post - Ocean Letters.osz");
        Files.write(broken.toPath(), "not a zip".getBytes());
        List<Object> results = new ArrayList<>();
        // The archive is plain text, so unzipping it fails.
        UnZipper unZipper = new UnZipper(broken, false);
        unZipper.addObserver((observable, result) -> results.add(result));
        unZipper.unzip();
        // The observer gets exactly one result, false.
        assertEquals(Collections.singletonList(false), results);
    }

    /** Service intents for sets by id, parcelled. */
    private List<Intent> intents(int... ids) {
        List<Intent> intents = new ArrayList<>();
        for (int id : ids) {
            Beatmap beatmap = new Beatmap();
            beatmap.setId(id);
            // The title "t" + id appears in the toasts checked in failedDownloads.
            beatmap.setTitle("t" + id);
            // Parcelling means the service receives a new Beatmap rebuilt from the parcel, not
            // this object.
            intents.add(parcelled(new Intent(app, DownloadService.class).putExtra("beatmap", (Parcelable) beatmap)));
        }
        return intents;
    }

    /** Long-presses the main list's rows of these sets and returns the download intents it started, parcelled as the system hands them over. */
    private List<Intent> longPress(int... ids) {
        // Each call builds a fresh main activity; the field lets tearDown destroy it and lets
        // humanCheck read the activities it started.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        ListView list = (ListView) main.get().findViewById(R.id.listView);
        // Waits until the list has loaded more than three rows from the server.
        TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 3);
        for (int id : ids) {
            for (int position = 0; position < list.getCount(); position++) {
                // Each matching row is long-pressed once, and ids with no row are skipped.
                if (((Beatmap) list.getItemAtPosition(position)).getId() == id) list.getOnItemLongClickListener().onItemLongClick(list, null, position, id);
            }
        }
        List<Intent> intents = new ArrayList<>();
        // Drains every service start the shadow recorded, keeping only those that carry a beatmap.
        for (Intent intent; (intent = shadowOf(main.get()).getNextStartedService()) != null; ) {
            if (intent.hasExtra("beatmap")) intents.add(parcelled(intent));
        }
        return intents;
    }

    private static Intent parcelled(Intent intent) {
        Parcel parcel = Parcel.obtain();
        // Writing and reading back through a Parcel reproduces cross-process delivery; the data
        // position must be rewound to 0 before reading.
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        // The extras class loader lets the Beatmap extra be unparcelled when it is read.
        copy.setExtrasClassLoader(Beatmap.class.getClassLoader());
        return copy;
    }

    private DownloadService start(List<Intent> intents) {
        // Reusing the current service keeps all queued intents on one instance; every call here
        // uses startId 1.
        DownloadService s = service == null ? start() : service.get();
        for (Intent intent : intents) s.onStartCommand(intent, 0, 1);
        return s;
    }

    private DownloadService start() {
        service = Robolectric.buildService(DownloadService.class).create();
        return service.get();
    }

    /** The downloads screen, bound to the service. */
    private DownloadsActivity screen(DownloadService s) {
        // Any bindService to DownloadService in the app now receives this service's binder, so the
        // screen shows s's list.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class), s.onBind(null));
        DownloadsActivity screen = Robolectric.buildActivity(DownloadsActivity.class).setup().get();
        rows = (ListView) screen.findViewById(R.id.mainListView);
        TestSupport.waitFor(() -> rows.getAdapter() != null);
        return screen;
    }

    private String row(int position) {
        // The list has no window, so measuring and laying it out at 480 by 2000 creates the child
        // views getChildAt reads; this assumes all rows fit and the first visible position is 0.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 2000);
        return ((TextView) rows.getChildAt(position).findViewById(R.id.progressTextView)).getText().toString();
    }

    private void tap(int position) {
        // row() lays the list out first, so the child view exists before the click.
        row(position);
        rows.performItemClick(rows.getChildAt(position), position, rows.getItemIdAtPosition(position));
        // Runs the work the click posted to the main thread.
        ShadowLooper.idleMainLooper();
    }

    private static String states(DownloadService s) {
        List<Integer> states = new ArrayList<>();
        // One state per row, in list order, e.g. "[1, 1, 0]".
        for (Beatmap beatmap : s.getBeatmapList()) states.add(beatmap.getDownloadState());
        return states.toString();
    }

    /** The lock every progress tick takes (LocalBroadcastManager's receiver map): held, it stops workers mid-download. */
    private Object ticks() throws Exception {
        // Reflection reaches the private map, whose monitor LocalBroadcastManager takes on each
        // broadcast and each registration.
        Field receivers = LocalBroadcastManager.class.getDeclaredField("mReceivers");
        receivers.setAccessible(true);
        return receivers.get(LocalBroadcastManager.getInstance(app));
    }

    /** The whole archive's size as the server gives it. */
    private static long size(int id) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL("http://bloodcat.com/osu/s/" + id).openConnection();
        // This cookie passes the human check, so the whole archive is returned, and its byte count
        // is the expected file length.
        conn.setRequestProperty("Cookie", "obm_human=t");
        return conn.getInputStream().readAllBytes().length;
    }

    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Makes up to 200 checks 20 ms apart, about 4 s in all, then asserts the last result.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(20);
        assertTrue(condition.getAsBoolean());
    }
}
