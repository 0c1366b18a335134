/*
 * Drives MainActivity end to end under Robolectric: each test launches the activity, waits for its
 * listing task to finish, then works the list, spinners, search box, dialogs and side menu. The
 * asserts check what these show, what they write to default shared preferences, and which
 * activities or services they start. Helpers read the activity's private fields by reflection to
 * wait on its AsyncTasks, and call view listeners directly where a gesture would otherwise be
 * needed. PAGE1 is the first page of the default listing, and the set ids in the asserts come from
 * the responses the servers return.
 */
package com.myapp.downloader.main;

import android.app.*;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.*;
import android.database.Cursor;
import android.graphics.*;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.*;
import android.widget.*;

import com.actionbarsherlock.widget.SearchView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.cache.DiskLruCacheWrapper;
import com.myapp.downloader.R;
import com.myapp.downloader.activity.*;
import com.myapp.downloader.bean.Beatmap;
import com.myapp.downloader.util.BeatmapDatabase;
import com.myapp.downloader.util.ImageDispose;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static com.myapp.downloader.TestSupport.waitFor;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The main screen and its side menu, run from the launcher activity against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MainScreenTest {

    /**
     * Set ids of the default first page in listed order; tests compare against it after a refresh,
     * a filter reset, a page jump or a failed load.
     */
    private static final List<Integer> PAGE1 = asList(100101, 100102, 100108, 100109, 100111);
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ListView list;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        com.myapp.downloader.TestSupport.startServers();
        // These hold static handles that an earlier test bound to its own files.
        new BeatmapDatabase().closeDatabase();
        ReflectionHelpers.setStaticField(Glide.class, "glide", null);
        ReflectionHelpers.setStaticField(DiskLruCacheWrapper.class, "wrapper", null);
        // The download path, the folder scan and the update archive in these tests all use
        // external storage, so it must read as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Starts the launcher activity; waits for its first page and its update dialog, which it returns. */
    private AlertDialog launch() {
        // Kept so that the wait below compares by identity: the launch is complete only once some
        // other dialog has become the latest.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // setup() carries the activity through create, start, resume and visible, so its views
        // exist when bind() looks them up.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        bind();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Must run again after recreate(), which swaps in a new activity instance; the list field
     * would otherwise point at the old one.
     */
    private void bind() {
        activity = controller.get();
        list = (ListView) activity.findViewById(R.id.listView);
        loaded();
    }

    private <T> T field(String name) {
        return ReflectionHelpers.getField(activity, name);
    }

    private void loaded() {
        // The field is re-read on every poll because each new request may store a new task object
        // there.
        waitFor(() -> done(field("parseBloodCatTask")));
    }

    /**
     * A null task counts as finished, so the wait ends at once when no listing was ever started.
     */
    private static boolean done(AsyncTask<?, ?, ?> task) {
        return task == null || task.getStatus() == AsyncTask.Status.FINISHED;
    }

    /** Runs the main looper 100 ms on, so that layout passes and clicks posted by views happen. */
    private static void frames() {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    /**
     * Reads ids through the adapter rather than the child views, so rows not yet laid out still
     * count.
     */
    private List<Integer> ids() {
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ids.add(((Beatmap) list.getAdapter().getItem(i)).getId());
        }
        return ids;
    }

    private View row(int i) {
        // Builds a fresh row with no convertView, so it reflects the adapter's current data even
        // without a layout pass.
        return list.getAdapter().getView(i, null, list);
    }

    private static String texts(View view) {
        // Joins every TextView's text depth-first, each followed by one space; empty text views
        // still add a space, which is why the first row's expected text ends in two spaces.
        StringBuilder s = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + " " : "");
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            s.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return s.toString();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void ok(AlertDialog dialog) {
        // Runs the looper afterwards, so whatever the button posts has happened before the caller
        // checks.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        frames();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private void scroll() {
        // Calls the list's private scroll listener with SCROLL_STATE_IDLE as if scrolling had
        // stopped, then waits for whatever listing task that starts.
        ReflectionHelpers.<AbsListView.OnScrollListener>getField(list, "mOnScrollListener")
                .onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        loaded();
    }

    private void select(int spinner, int position) {
        ((Spinner) activity.findViewById(spinner)).setSelection(position);
        // Lets the selection listener run before waiting on the listing it starts.
        frames();
        loaded();
    }

    private Intent started() {
        // Each call takes one entry off the queue of started activities, so successive calls
        // return successive intents.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The set handed to DownloadService next (starts without one are skipped), or 0. */
    private int downloadedSet() {
        Intent intent;
        // Each getNextStartedService call consumes an entry, so the skipped starts are not seen by
        // later calls either.
        while ((intent = shadowOf(activity).getNextStartedService()) != null && !intent.hasExtra("beatmap")) {
        }
        return intent == null ? 0 : ((Beatmap) intent.getParcelableExtra("beatmap")).getId();
    }

    private SearchView search(String query) {
        SearchView search = field("searchView");
        // Submitting with true runs the query as a search, which lists the results and also
        // records the query in history, as the suggestion asserts show.
        search.setQuery(query, true);
        loaded();
        return search;
    }

    /** Types text into the search box and returns the suggestions it shows. */
    private List<String> suggestions(SearchView search, String text) {
        // With false only the text changes; the suggestion lookup runs in queryTextTask, which is
        // awaited before the adapter's cursor is read.
        search.setQuery(text, false);
        waitFor(() -> done(field("queryTextTask")));
        Cursor c = search.getSuggestionsAdapter().getCursor();
        List<String> out = new ArrayList<>();
        // The cursor is left open since the adapter holds it; a null cursor or the first failed
        // moveToPosition ends the loop.
        for (int i = 0; c != null && c.moveToPosition(i); i++) {
            out.add(c.getString(c.getColumnIndex("history")));
        }
        return out;
    }

    @Test
    public void startShowsFirstPageRefreshesAndPages() {
        BeatmapDatabase db = new BeatmapDatabase();
        db.openDatabase(RuntimeEnvironment.getApplication());
        // Set 100102 is marked downloaded before launch, so the second row must show Downloaded.
        db.insertDownloadedBeatmap(100102);
        launch();
        assertEquals(PAGE1, ids());
        assertEquals("心の鍵 星空バンド Mizuiro 100101 Ranked 2017.11.18 bpm: 174 8412  ", texts(row(0)));
        View row = row(1);
        assertTrue(texts(row).contains("Downloaded"));
        // Set 100102 offers mania but not taiko, so only the mania icon is visible on its row.
        assertEquals(View.VISIBLE, row.findViewById(R.id.mode_mania_imageView).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.mode_taiko_imageView).getVisibility());
        scroll();
        // The second page is appended: 100112 follows the five first-page sets, giving six rows.
        assertEquals(asList(100111, 100112), ids().subList(4, 6));
        scroll(); // page 3 is empty
        // After the empty page comes back, another scroll starts no new task: the field still
        // holds the same task object.
        Object last = field("parseBloodCatTask");
        scroll();
        assertSame(last, field("parseBloodCatTask"));
        // The swipe refresh is fired through the layout's private listener; afterwards the list
        // holds the first page only instead of appending to it.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(
                activity.findViewById(R.id.swipe_refresh_widget), "mListener").onRefresh();
        loaded();
        assertEquals(PAGE1, ids());
    }

    @Test
    public void popularListsMostDownloadedFirst() {
        launch();
        activity.toggle();
        click(R.id.menu_popular);
        loaded();
        assertEquals(asList(100101, 100111, 100108, 100102, 100109), ids());
        // Picking a menu entry also closes the sliding menu opened by toggle().
        assertFalse(activity.getSlidingMenu().isMenuShowing());
        click(R.id.menu_recently_added);
        loaded();
        assertEquals(PAGE1, ids());
    }

    @Test
    public void searchKeepsHistoryAndSuggests() {
        launch();
        search("neon");
        assertEquals(asList(100102), ids());
        SearchView search = search("100109");
        assertEquals(asList(100109), ids());
        // A blank query suggests only saved searches, and the all-digit query 100109 does not
        // appear among them.
        assertEquals(asList("neon"), suggestions(search, " "));
        // Typing neon lists the saved query ahead of the matching title.
        assertEquals(asList("neon", "Neon Skyline"), suggestions(search, "neon"));
        Cursor replaced = search.getSuggestionsAdapter().getCursor();
        assertEquals(asList("Hoshizora Band"), suggestions(search, "hoshi"));
        // The cursor shown before the latest lookup has been closed by the time a new one replaced
        // it.
        assertTrue(replaced.isClosed());
        // Clicking the first suggestion runs it as a search: Hoshizora Band lists set 100101 and
        // moves to the top of the history.
        activity.onSuggestionClick(0);
        loaded();
        assertEquals(asList(100101), ids());
        assertEquals(asList("Hoshizora Band", "neon"), suggestions(search, ""));
    }

    @Test
    public void spinnersFilterAndStateIsKept() {
        launch();
        select(R.id.modes_spinner, 3);
        assertEquals(asList(100102, 100105), ids());
        select(R.id.states_spinner, 0);
        assertEquals(asList(100102, 100105, 100110), ids());
        // A fresh launch restores the state spinner's position, and its listing differs from both
        // PAGE1 and the filtered lists above.
        controller.pause().stop().destroy();
        launch();
        assertEquals(0, ((Spinner) activity.findViewById(R.id.states_spinner)).getSelectedItemPosition());
        assertEquals(asList(100101, 100102, 100106, 100107, 100108), ids());
    }

    private List<Integer> jump(String page) {
        click(R.id.goToPageButton);
        ((EditText) shadowOf(dialog()).getView()).setText(page);
        ok(dialog());
        loaded();
        return ids();
    }

    @Test
    public void jumpToPage() {
        launch();
        search("e"); // all six sets: two pages
        assertEquals(View.VISIBLE, activity.findViewById(R.id.goToPageButton).getVisibility());
        assertEquals(asList(100112), jump("2"));
        // Entering 0 lists the first page.
        assertEquals(PAGE1, jump("0"));
        // Text that is not a number gives a toast instead of a listing.
        jump("x");
        assertEquals("Please enter a valid page number", toast());
    }

    private Intent action(int position, int which, String opens) {
        // The clicked view comes from the laid-out children, so only rows already on screen can be
        // picked this way.
        list.performItemClick(list.getChildAt(position), position, 0);
        shadowOf(dialog()).clickOnItem(which);
        Intent intent = started();
        // Explicit intents are identified by class name, and implicit ones such as the share
        // chooser by their action.
        assertEquals(opens, intent.getComponent() == null ? intent.getAction() : intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void rowActions() {
        launch();
        // Dialog items 0 to 3 open the difficulties, the preview, the mapper's user page and a
        // share chooser, each carrying set 100101 or its mapper.
        assertEquals(100101, action(0, 0, DifficultyActivity.class.getName()).getIntExtra("beatmapSetId", 0));
        assertEquals(100101, ((Beatmap) action(0, 1, SongPreviewActivity.class.getName()).getParcelableExtra("beatmap")).getId());
        assertEquals("Mizuiro", action(0, 2, UserActivity.class.getName()).getStringExtra("userName"));
        Intent share = (Intent) action(0, 3, Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://bloodcat.com/osu/m/100101 (心の鍵)", share.getStringExtra(Intent.EXTRA_TEXT));
        list.performItemClick(list.getChildAt(0), 0, 0);
        // Item 4 downloads the set and marks its row at once.
        shadowOf(dialog()).clickOnItem(4);
        assertEquals(100101, downloadedSet());
        assertTrue(texts(row(0)).contains("Downloaded"));
        // A long press downloads without showing the dialog.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 0);
        assertEquals(100102, downloadedSet());
        // Tapping the thumbnail starts an activity whose beatmap extra is that row's set.
        row(2).findViewById(R.id.listItemImageView).performClick();
        assertEquals(100108, ((Beatmap) started().getParcelableExtra("beatmap")).getId());
        select(R.id.modes_spinner, 3); // 100102, then 100105 without osu! standard
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 0);
        // For the set lacking osu! standard the long press starts nothing and first asks with the
        // mode_compatible message; confirming then downloads it.
        assertEquals(0, downloadedSet());
        assertEquals(activity.getString(R.string.mode_compatible), shadowOf(dialog()).getMessage());
        ok(dialog());
        assertEquals(100105, downloadedSet());
    }

    /**
     * Builds package info with a single signature made from the given string; only the signature
     * differs between the installed app and the downloaded archive.
     */
    private static PackageInfo apk(String signature) {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.myapp.downloader";
        info.signatures = new Signature[]{new Signature(signature)};
        return info;
    }

    @Test
    public void newerVersionDownloadsApkAndChecksItsSignature() {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // The installed package gets one signature; the archive below is first given a different
        // one, then the same one.
        shadowOf(pm).getInternalMutablePackageInfo("com.myapp.downloader").signatures = apk("0a0b").signatures;
        AlertDialog update = launch();
        assertEquals("New version available:2.0", shadowOf(update).getTitle());
        File file = new File(activity.getExternalCacheDir(), "downloader.apk");
        // Archive info is registered for the exact path the activity saves to, so its signature
        // check sees this mismatch.
        shadowOf(pm).setPackageArchiveInfo(file.getPath(), apk("0c0d"));
        ok(update);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // With a mismatched signature the progress still reaches 100, but the file is deleted and
        // a failure toast shown.
        waitFor(() -> !progress.isShowing());
        assertEquals(100, progress.getProgress());
        assertEquals("Download failed", toast());
        assertFalse(file.exists());

        shadowOf(pm).setPackageArchiveInfo(file.getPath(), apk("0a0b"));
        // A new launch shows the update dialog again; with matching signatures the file is kept
        // and an install intent points at it.
        ok(launch());
        waitFor(() -> file.exists() && !ShadowDialog.getLatestDialog().isShowing());
        Intent install = started();
        assertEquals(Uri.fromFile(file), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    private static boolean shown(ImageView view) {
        return view.getDrawable() != null && view.getDrawable().getIntrinsicWidth() > 0;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void chosenImageGivesBlurredBackgroundResetRemovesIt() throws Exception {
        launch();
        SeekBar bar = (SeekBar) activity.findViewById(R.id.preview_blur_seekBar);
        bar.setProgress(3);
        // setProgress alone stores nothing; the value is saved when tracking stops, so
        // onStopTrackingTouch is called directly.
        ReflectionHelpers.<SeekBar.OnSeekBarChangeListener>getField(bar, "mOnSeekBarChangeListener").onStopTrackingTouch(bar);
        assertEquals(3, prefs.getInt("PreviewBlur", 0));
        assertEquals(3, activity.getRadius());

        click(R.id.menu_feedback);
        // Item 0 of this menu's dialog picks an image, and item 1 resets the background.
        shadowOf(dialog()).clickOnItem(0);
        Intent pick = started();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File dir = activity.getExternalFilesDir(null);
        File picked = new File(dir, "picked.jpg");
        Uri image = Uri.parse("content://gallery/images/7");
        // The resolver answers the picked uri with a one-row cursor giving the file path, which
        // then becomes the crop intent's data.
        shadowOf(activity.getContentResolver()).setCursor(image, new BaseCursor() {
            public boolean moveToFirst() { return true; }
            public int getColumnIndex(String column) { return 0; }
            public String getString(int column) { return picked.getPath(); }
            public void close() { }
        });
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));
        Intent crop = started();
        assertEquals(Uri.fromFile(picked), crop.getData());
        // The crop app writes the size asked for: left half black, right half white.
        Bitmap cropped = Bitmap.createBitmap(crop.getIntExtra("outputX", 0), crop.getIntExtra("outputY", 0), Bitmap.Config.ARGB_8888);
        cropped.eraseColor(Color.WHITE);
        // A default Paint draws black, so the left half is black over the white fill.
        new Canvas(cropped).drawRect(0, 0, cropped.getWidth() / 2, cropped.getHeight(), new Paint());
        ImageDispose.storeImage(cropped, new File(((Uri) crop.getParcelableExtra("output")).getPath()));
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, null);
        ImageView background = (ImageView) activity.findViewById(R.id.imageView);
        waitFor(() -> shown(background));
        File blurred = new File(dir, "blurred_image.jpg");
        Bitmap out = BitmapFactory.decodeFile(blurred.getPath());
        // The center column is where the two halves meet; a red value strictly between 40 and 215
        // shows that the blur mixed them rather than leaving a hard edge.
        int edge = Color.red(out.getPixel(out.getWidth() / 2, out.getHeight() / 2));
        assertTrue("edge " + edge, edge > 40 && edge < 215);
        assertTrue(new File(dir, "blurred_actionbar_image.jpg").exists());

        click(R.id.menu_feedback);
        shadowOf(dialog()).clickOnItem(1);
        // Reset deletes the blurred file and clears the drawable from the background view.
        assertFalse(blurred.exists());
        assertFalse(shown(background));

        // A picker that gives no file path: its own uri is cropped.
        click(R.id.menu_feedback);
        shadowOf(dialog()).clickOnItem(0);
        Uri noPath = Uri.parse("content://photos/9");
        shadowOf(activity).receiveResult(started(), Activity.RESULT_OK, new Intent().setData(noPath));
        assertEquals(noPath, started().getData());
    }

    @Test
    public void menuTogglesAreStoredAtOnce() {
        launch();
        // With no download_path stored, the shown path is the Songs folder under external storage.
        assertEquals(Environment.getExternalStorageDirectory() + "/osu!droid/Songs", text(R.id.currentDownloadPath));
        int[] views = {R.id.nonEnToggleView, R.id.unzipToggleView, R.id.fixDroidToggleView, R.id.clearVideoSbToggleView,
                R.id.clearSkinToggleView, R.id.loopingToggleView, R.id.pauseResumeToggleView, R.id.fullSongToggleView};
        String[] keys = {"nonEnglish", "unzip", "fixDroidBugs", "clearVideoSb", "clearSkin", "loopingPreview",
                "pauseResumeSupport", "previewFullSong"};
        for (int i = 0; i < views.length; i++) {
            // Reads with the default of true for nonEnglish and pauseResumeSupport and false for
            // the rest; each click must flip the stored value at once.
            boolean before = prefs.getBoolean(keys[i], i == 0 || i == 6);
            click(views[i]);
            assertEquals(keys[i], !before, prefs.getBoolean(keys[i], before));
        }
        frames();
        // After the flips, the first row starts with a different title and artist text than it
        // showed at launch.
        assertTrue(texts(list.getChildAt(0)).startsWith("Kokoro no Kagi Hoshizora Band "));
        // After the flips the unzip toggle and its divider line are gone from the menu.
        assertEquals(View.GONE, activity.findViewById(R.id.unzipToggleView).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.unzipLine).getVisibility());
    }

    private void browse(Intent intent, File folder, int button) {
        // Each call builds a new browser from the same intent, so cancel and set both start in the
        // same folder.
        Activity browser = Robolectric.buildActivity(SelectDownloadFolderActivity.class, intent).setup().get();
        ListView files = (ListView) browser.findViewById(R.id.filebrowser);
        // Folder rows carry a trailing slash; clicking one enters that folder before the button is
        // pressed.
        int row = ((ArrayAdapter<String>) files.getAdapter()).getPosition(folder.getName() + "/");
        files.performItemClick(null, row, row);
        browser.findViewById(button).performClick();
        assertTrue(browser.isFinishing());
    }

    @Test
    public void folderBrowserSetsDownloadFolderCancelKeepsIt() {
        File music = new File(Environment.getExternalStorageDirectory(), "Music");
        music.mkdirs();
        launch();
        click(R.id.selectFolder);
        Intent intent = started();
        browse(intent, music, R.id.cancelButton);
        // Cancelling stores no path.
        assertNull(prefs.getString("download_path", null));
        browse(intent, music, R.id.setPathButton);
        assertEquals(music.getPath(), prefs.getString("download_path", null));
        // Pausing and resuming makes the menu show the newly stored path.
        controller.pause().resume();
        assertEquals(music.getPath(), text(R.id.currentDownloadPath));
    }

    @Test
    public void scanMarksFolderSetsDownloaded() {
        File songs = new File(Environment.getExternalStorageDirectory(), "osu!droid/Songs");
        // Two folder names begin with a set id; Backup does not and is left out of the count.
        for (String name : new String[]{"100101 Hoshizora Band - Kokoro no Kagi", "100109 Marine Post - Ocean Letters", "Backup"}) {
            new File(songs, name).mkdirs();
        }
        launch();
        click(R.id.scanFolder);
        waitFor(() -> "Scan complete: 2 sets found".equals(toast()));
        // The marks appear only after a refresh rebuilds the rows.
        activity.onRefresh();
        loaded();
        assertTrue(texts(row(0)).contains("Downloaded"));
        assertTrue(texts(row(3)).contains("Downloaded"));
        assertFalse(texts(row(1)).contains("Downloaded"));
        // Pointing the path at a missing folder makes the scan answer with a toast at once.
        prefs.edit().putString("download_path", songs.getPath() + "/missing").commit();
        click(R.id.scanFolder);
        assertEquals("The download folder does not exist", toast());
    }

    @Test
    public void clearSearchHistoryAndImageCache() {
        launch();
        SearchView search = search("neon");
        click(R.id.menu_clear_search_history);
        assertEquals("Search history cleared", toast());
        // After clearing, even an empty query suggests nothing.
        assertEquals(asList(), suggestions(search, ""));
        File cache = new File(activity.getCacheDir(), "image_manager_disk_cache");
        frames(); // the rows are laid out and load their thumbnails
        // Waits for more than one cache entry before clearing, then for none afterwards.
        waitFor(() -> cache.list() != null && cache.list().length > 1);
        click(R.id.menu_clear_cache);
        assertEquals("Image cache cleared", toast());
        waitFor(() -> cache.list() == null || cache.list().length == 0);
    }

    @Test
    public void aboutLicencesAndFaqOnlyInChinese() {
        launch();
        click(R.id.menu_about);
        assertTrue(shadowOf(dialog()).getMessage().toString().endsWith("\nVersion: 1.0"));
        click(R.id.menu_licenses);
        assertEquals("Notices for files:", shadowOf(dialog()).getTitle());
        // The FAQ item is hidden in the default locale; it shows only after a fresh launch under
        // the zh-rCN qualifiers.
        assertEquals(View.GONE, activity.findViewById(R.id.menu_faq).getVisibility());
        controller.pause().stop().destroy();
        RuntimeEnvironment.setQualifiers("zh-rCN");
        launch();
        click(R.id.menu_faq);
        assertEquals("FAQ", shadowOf(dialog()).getTitle());
        assertTrue(dialog().isShowing());
    }

    @Test
    public void menuKeyHomeBackAndRecreation() {
        launch();
        // The menu key opens the sliding menu, home closes it, a second home opens it again, and
        // back then closes it instead of finishing the activity.
        activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertTrue(activity.getSlidingMenu().isMenuShowing());
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertFalse(activity.getSlidingMenu().isMenuShowing());
        shadowOf(activity).clickMenuItem(android.R.id.home);
        activity.onBackPressed();
        assertFalse(activity.getSlidingMenu().isMenuShowing());
        assertFalse(activity.isFinishing());
        select(R.id.modes_spinner, 1); // Taiko
        controller.recreate();
        bind();
        activity.onRefresh(); // the restored mode is asked again
        loaded();
        assertEquals(asList(100103, 100108), ids());
        select(R.id.modes_spinner, 0);
        controller.recreate();
        bind();
        // Going back to mode 0 and recreating gives the first page without a refresh, since bind()
        // waits for the listing the new instance starts.
        assertEquals(PAGE1, ids());
        scroll(); // the restored page counter asks for page 2
        assertEquals(6, ids().size());
        search("summer");
        controller.recreate();
        bind();
        // The search results survive recreate, and the page button stays visible for a search.
        assertEquals(asList(100101, 100112), ids());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.goToPageButton).getVisibility());
        activity.onRefresh(); // the restored query is asked again
        loaded();
        assertEquals(asList(100101, 100112), ids());
        // With the menu closed, back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failedPageToastsAndKeepsThePage() {
        launch();
        // Requests go through the proxy named in the system properties, so changing its port makes
        // the next page request fail.
        String port = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", "1"); // nothing listens there
        try {
            scroll();
        } finally {
            // Restored in finally, so the retry below and any later test reach the server again.
            System.setProperty("http.proxyPort", port);
        }
        assertEquals("Failed to load data", toast());
        // The failed page leaves the list unchanged.
        assertEquals(PAGE1, ids());
        scroll();
        // The next scroll asks for the same page again: 100112 now fills the sixth row, so the
        // failure did not advance the page counter.
        assertEquals(100112, (int) ids().get(5));
    }

    @Test
    public void spinnerPositionsMapToQueryValues() {
        launch();
        // Query values stored for each state position; position 0 stores an empty string.
        String[] states = {"", "1", "1,2,3", "2", "0", "3"};
        // Walking from last to first makes every selection differ from the previous one, so the
        // listener fires on each step after the first.
        for (int i = states.length - 1; i >= 0; i--) {
            select(R.id.states_spinner, i);
            assertEquals(states[i], prefs.getString("queryStates", null));
        }
        // The last mode position stores all four modes joined with commas.
        String[] modes = {"0", "1", "2", "3", "0,1,2,3"};
        for (int i = modes.length - 1; i >= 0; i--) {
            select(R.id.modes_spinner, i);
            assertEquals(modes[i], prefs.getString("queryMode", null));
        }
    }
}
