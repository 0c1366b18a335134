/*
 * Drives the song preview dialog and the gameplay page under Robolectric, against local servers
 * started before each test. Each test sets preferences and registers fake media for a URL through
 * ShadowMediaPlayer. It then launches the activity with a parcelled Beatmap from the beatmap
 * helper and advances main-looper time to move playback forward. The create listener installed in
 * setUp stores the latest MediaPlayer in a shared field that the assertions read. The RenderScript
 * shadow makes the activity and the expected image blur by the same path, so their bitmaps can be
 * compared pixel for pixel.
 */
package com.myapp.downloader.beatmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Parcelable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.myapp.downloader.R;
import com.myapp.downloader.TestSupport;
import com.myapp.downloader.activity.GamePlayActivity;
import com.myapp.downloader.activity.SongPreviewActivity;
import com.myapp.downloader.bean.Beatmap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.TimeUnit;

import jp.wasabeef.blurry.Blurry;

/** The song preview dialog (SongPreviewActivity) and the gameplay page (GamePlayActivity). */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PreviewGameplayTest.NoRenderScript.class)
public class PreviewGameplayTest {

    /** The host has no RenderScript (its blur returns the picture unchanged); Blurry then blurs in Java. */
    @Implements(RenderScript.class)
    public static class NoRenderScript {
        /**
         * Throwing on every create call sends both the activity's blur and the expected blur
         * rebuilt in the first test down the same path, which the pixel comparison there depends
         * on.
         */
        @Implementation
        protected static RenderScript create(Context context) {
            throw new RSRuntimeException("no RenderScript on this host");
        }
    }

    /**
     * Set by the create listener and holding only the most recently created MediaPlayer, so in a
     * test that opens several dialogs it refers to the last one.
     */
    private MediaPlayer player;

    @Before
    public void setUp() {
        TestSupport.startServers();
        // The activity creates its own MediaPlayer, so capturing each one as it is constructed is
        // the test's only handle on it.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> this.player = player);
    }

    @Test
    public void previewShowsBlurredThumbnailTitlesAndPlaysSeeksAndClosesAtTheEnd() {
        // A stored strength of 5 should appear as radius 10 in the blur the test rebuilds below.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("PreviewBlur", 5).commit();
        // A 10000 ms track with no preparation delay, so one seek-bar point is worth 100 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://b.ppy.sh/preview/100101.mp3"), new ShadowMediaPlayer.MediaInfo(10000, 0));
        // The set as the main list (row action or thumbnail tap) passes it.
        Beatmap beatmap = beatmap(100101, "Kokoro no Kagi");
        beatmap.setTitleUnicode("心の鍵");
        beatmap.setArtist("Hoshizora Band");
        beatmap.setArtistUnicode("星空バンド");
        SongPreviewActivity activity = Robolectric.buildActivity(SongPreviewActivity.class,
                new Intent().putExtra("beatmap", (Parcelable) beatmap)).setup().get();
        assertEquals("Preview", text(activity, R.id.previewTextView));
        // The unicode forms of title and artist are shown when they are set.
        assertEquals("心の鍵", text(activity, R.id.titleTextView));
        assertEquals("星空バンド", text(activity, R.id.artistTextView));

        // The thumbnail as Glide hands it over, blurred by Blurry at twice the stored strength, is what is shown.
        ImageView image = (ImageView) activity.findViewById(R.id.container);
        // Waits until the activity has put a drawable in place, so the view's width and height are
        // settled before they size the request below.
        TestSupport.waitFor(() -> image.getDrawable() != null);
        Bitmap[] thumbnail = new Bitmap[1];
        // Asks Glide for the same thumbnail at the view's width and height with centerCrop, giving
        // the bitmap the expected blur starts from.
        Glide.with(activity).load(beatmap.getThumbnail()).asBitmap().centerCrop().into(new SimpleTarget<Bitmap>(image.getWidth(), image.getHeight()) {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> animation) {
                thumbnail[0] = resource;
            }
        });
        TestSupport.waitFor(() -> thumbnail[0] != null);
        ImageView expected = new ImageView(activity);
        Blurry.with(activity).radius(10).from(thumbnail[0]).into(expected);
        // sameAs needs equal dimensions, config and pixels, so a different radius or crop fails
        // here.
        assertTrue(((BitmapDrawable) expected.getDrawable()).getBitmap().sameAs(((BitmapDrawable) image.getDrawable()).getBitmap()));

        // The preview streams; the seek bar follows it each second.
        assertEquals(DataSource.toDataSource("http://b.ppy.sh/preview/100101.mp3"), shadowOf(player).getDataSource());
        // Playback starts on its own once the dialog is set up, with no tap.
        assertTrue(player.isPlaying());
        // Two seconds of looper time on the 10000 ms track gives 2000 / 10000 × 100 = 20, the
        // progress checked next.
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekBar);
        assertEquals(20, seekBar.getProgress());

        // Half is buffered: a drop inside it seeks there, a drop past it only to its end.
        activity.onBufferingUpdate(player, 50);
        // The buffering percentage goes to the secondary progress unchanged.
        assertEquals(50, seekBar.getSecondaryProgress());
        // 40 lies inside the buffered 50, so the release should seek to 40 × 100 = 4000 ms.
        seekBar.setProgress(40);
        release(seekBar);
        assertEquals(4000, player.getCurrentPosition());
        // 80 is past the buffered 50, so the seek stops at 50 × 100 = 5000 ms.
        seekBar.setProgress(80);
        release(seekBar);
        assertEquals(5000, player.getCurrentPosition());

        // The dialog closes when the preview ends.
        ShadowLooper.idleMainLooper(4000, TimeUnit.MILLISECONDS);
        // From 5000 ms, four seconds more reach 9000 ms, short of the 10000 ms end, so the dialog
        // stays open.
        assertFalse(activity.isFinishing());
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        // Two more seconds pass the 10000 ms end, and the completion finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loopingPreviewKeepsPlayingUntilCancelAndShowsTheTitleWithoutUnicode() {
        // With looping on, the 25000 ms of looper time below runs through the 10000 ms track more
        // than twice, yet playback continues.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("loopingPreview", true).commit();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://b.ppy.sh/preview/100108.mp3"), new ShadowMediaPlayer.MediaInfo(10000, 0));
        // The set as a player's event thumbnail passes it: id, thumbnail and title only.
        SongPreviewActivity activity = Robolectric.buildActivity(SongPreviewActivity.class,
                new Intent().putExtra("beatmap", (Parcelable) beatmap(100108, "Steelborn - Iron Heart [Hard]"))).setup().get();
        // No unicode title was set, so the plain title is shown as given.
        assertEquals("Steelborn - Iron Heart [Hard]", text(activity, R.id.titleTextView));
        ShadowLooper.idleMainLooper(25000, TimeUnit.MILLISECONDS);
        assertTrue(player.isPlaying());
        assertFalse(activity.isFinishing());
        // In looping mode, closing the dialog is left to the cancel button.
        activity.findViewById(R.id.cancelButton).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fullSongPlaysTheHighestRatedDifficultyAndClosesWhenTheSetHasNone() {
        // Full-song mode changes the label and plays a difficulty's audio instead of the preview
        // clip.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("previewFullSong", true).commit();
        // Set 100108 lists Hard 3.95, Extra 5.61 (beatmap 200120), Oni 4.7.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://bloodcat.com/osu/a/200120"), new ShadowMediaPlayer.MediaInfo(30000, 0));
        SongPreviewActivity activity = Robolectric.buildActivity(SongPreviewActivity.class,
                new Intent().putExtra("beatmap", (Parcelable) beatmap(100108, "Iron Heart"))).setup().get();
        assertEquals("Full song", text(activity, R.id.previewTextView));
        // Unlike the preview URL, the choice here waits on a server lookup, so the test polls
        // until playback starts.
        TestSupport.waitFor(() -> player.isPlaying());
        assertEquals(DataSource.toDataSource("http://bloodcat.com/osu/a/200120"), shadowOf(player).getDataSource());

        // Set 999999 has no difficulties on the server, so the dialog closes itself.
        SongPreviewActivity none = Robolectric.buildActivity(SongPreviewActivity.class,
                new Intent().putExtra("beatmap", (Parcelable) beatmap(999999, "Nothing"))).setup().get();
        TestSupport.waitFor(none::isFinishing);
        SongPreviewActivity error = Robolectric.buildActivity(SongPreviewActivity.class, // the API answers an error object
                new Intent().putExtra("beatmap", (Parcelable) beatmap(100104, "Fruit Parade"))).setup().get();
        TestSupport.waitFor(error::isFinishing);
    }

    @Test
    public void gameplayLoadsOnlyThePreviewPageAndBackWalksItsHistory() {
        // The intent the details row's gameplay button builds.
        GamePlayActivity activity = Robolectric.buildActivity(GamePlayActivity.class, new Intent().putExtra("id", 200119)).setup().get();
        // getWebView gives the test direct access to the WebView the activity loaded.
        WebView webView = activity.getWebView();
        ShadowWebView web = shadowOf(webView);
        // The preview page is loaded with the beatmap id after the hash.
        assertEquals("http://bloodcat.com/osu/preview.html#200119", web.getLastLoadedUrl());
        // Returning true keeps the WebView from navigating; the last loaded URL staying the same
        // confirms nothing else loaded.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(webView, "http://example.com/elsewhere"));
        assertEquals("http://bloodcat.com/osu/preview.html#200119", web.getLastLoadedUrl());

        // The page's history: the preview, then a page it went on to.
        web.pushEntryToHistory("http://bloodcat.com/osu/preview.html#200119");
        // Two history entries, so the WebView can go back exactly once.
        web.pushEntryToHistory("http://bloodcat.com/osu/preview.html#200120");
        // With earlier history, back steps back in the page instead of closing.
        activity.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        // At the first entry there is nowhere to go back to, so back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        // Without an id extra the activity finishes right after setup.
        assertTrue(Robolectric.buildActivity(GamePlayActivity.class, new Intent()).setup().get().isFinishing());
    }

    /**
     * Builds the minimal set the dialog needs: id, title and a thumbnail path derived from the id,
     * e.g. 100101 gives thumb/100101l.jpg.
     */
    private static Beatmap beatmap(int id, String title) {
        Beatmap beatmap = new Beatmap();
        beatmap.setId(id);
        beatmap.setTitle(title);
        beatmap.setThumbnail("http://b.ppy.sh/thumb/" + id + "l.jpg");
        return beatmap;
    }

    /** Lifts a finger off the seek bar where its thumb is. */
    private static void release(SeekBar seekBar) {
        // Down time and event time are equal, so this is a lone ACTION_UP with no DOWN before it.
        long now = SystemClock.uptimeMillis();
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, seekBar.getWidth() / 2f, 1, 0));
        // Runs what the release posted to the main thread before the player's position is read.
        ShadowLooper.idleMainLooper();
    }

    /**
     * The cast assumes the id names a TextView in the activity's layout.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
