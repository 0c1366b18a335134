/*
 * Plays a song preview for a Beatmap passed in the launching Intent, over a blurred copy of its
 * thumbnail. onCreate reads the display and playback preferences, starts the thumbnail load and
 * hands off to initView, which wires the views and the MediaPlayer. Playback starts either
 * straight from the short preview address or, in full-song mode, after loadFullSong fetches the
 * set's difficulties and picks the highest rated one. Once prepared, the player starts and a
 * Handler loop moves the seek bar each second, while buffering updates set its secondary progress.
 * The screen closes when playback completes or any load fails, and onDestroy stops the loop,
 * releases the player and cancels the request.
 */
package com.myapp.downloader.activity

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.requests.CancellableRequest
import com.github.kittinunf.result.Result
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.myapp.downloader.R
import com.myapp.downloader.bean.Beatmap
import com.myapp.downloader.bean.Difficulty
import com.umeng.analytics.MobclickAgent

import java.io.IOException

import jp.wasabeef.blurry.Blurry

class SongPreviewActivity : Activity(), MediaPlayer.OnCompletionListener, MediaPlayer.OnBufferingUpdateListener {
    /**
     * Resolved on first use; the non-null assertion throws if the Intent carries no "beatmap"
     * extra.
     */
    private val beatmap by lazy { intent.getParcelableExtra<Beatmap>("beatmap")!! }
    private val mediaPlayer by lazy { MediaPlayer() }
    private val handler by lazy { Handler() }
    /**
     * Zero until onPrepared stores the real duration; the seek and progress math both scale by it.
     */
    private var mediaFileLengthInMilliseconds: Int = 0
    /**
     * Starts as the short preview address and is replaced in loadFullSong before startPlay reads
     * it.
     */
    private var previewUrl: String? = null
    /**
     * Kept so onDestroy can cancel a difficulty lookup still in flight.
     */
    private var request: CancellableRequest? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.preview)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setFinishOnTouchOutside(false)
        }

        MobclickAgent.onEvent(this, "preview")
        setVolumeControlStream(AudioManager.STREAM_MUSIC)
        previewUrl = "http://b.ppy.sh/preview/${beatmap.id}.mp3"

        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        var bgBlur = preferences.getInt("PreviewBlur", 12)
        val nonEnglish = preferences.getBoolean("nonEnglish", true)
        val isLooping = preferences.getBoolean("loopingPreview", false)
        val isFullSong = preferences.getBoolean("previewFullSong", false)

        // A stored 0 or less becomes radius 1; otherwise the value is doubled, so the default 12
        // gives 24.
        if (bgBlur < 1)
            bgBlur = 1
        else
            bgBlur *= 2

        val imageView = findViewById<View>(R.id.container) as ImageView

        // Returning false on failure keeps Glide's own error handling; returning true on success
        // stops Glide from setting the bitmap, so only Blurry's blurred copy reaches the view.
        Glide.with(this).load(beatmap.thumbnail).asBitmap().listener(object : RequestListener<String, Bitmap> {
            override fun onException(e: Exception, model: String, target: Target<Bitmap>, isFirstResource: Boolean): Boolean {
                return false
            }

            override fun onResourceReady(resource: Bitmap, model: String, target: Target<Bitmap>, isFromMemoryCache: Boolean, isFirstResource: Boolean): Boolean {
                Blurry.with(this@SongPreviewActivity).radius(bgBlur).async().animate(300).from(resource).into(imageView)
                return true
            }

        }).into(imageView)
        initView(isFullSong, nonEnglish, isLooping)
    }

    private fun initView(isFullSong: Boolean, nonEnglish: Boolean, isLooping: Boolean) {
        if (isFullSong)
            (findViewById<View>(R.id.previewTextView) as TextView).setText(R.string.preview_full_song)
        else
            (findViewById<View>(R.id.previewTextView) as TextView).setText(R.string.preview)

        if (nonEnglish && !TextUtils.isEmpty(beatmap.titleUnicode) && beatmap.titleUnicode != "null")
            (findViewById<View>(R.id.titleTextView) as TextView).text = beatmap.titleUnicode
        else
            (findViewById<View>(R.id.titleTextView) as TextView).text = beatmap.title

        if (nonEnglish && !TextUtils.isEmpty(beatmap.artistUnicode) && beatmap.artistUnicode != "null")
            (findViewById<View>(R.id.artistTextView) as TextView).text = beatmap.artistUnicode
        else
            (findViewById<View>(R.id.artistTextView) as TextView).text = beatmap.artist

        (findViewById<View>(R.id.cancelButton) as Button).setOnClickListener { view -> finish() }

        (findViewById<View>(R.id.seekBar) as SeekBar).max = 99
        (findViewById<View>(R.id.seekBar) as SeekBar).setOnTouchListener(object : View.OnTouchListener {
            // Seeks only when the finger lifts, and never beyond the buffered part: with a 200000
            // ms song, progress 40 and buffered 30, playback jumps to 200000 * 30 / 100 = 60000
            // ms.
            override fun onTouch(v: View?, motionEvent: MotionEvent): Boolean {
                if (v?.id == R.id.seekBar) {
                    val sb = v as SeekBar
                    when (motionEvent.action) {
                        MotionEvent.ACTION_UP -> {
                            if (mediaPlayer.isPlaying) {
                                val playPositionInMilliseconds: Int
                                if (sb.progress < sb.secondaryProgress) {
                                    playPositionInMilliseconds = mediaFileLengthInMilliseconds * sb.progress / 100
                                } else {
                                    playPositionInMilliseconds = mediaFileLengthInMilliseconds * sb.secondaryProgress / 100
                                }
                                mediaPlayer.seekTo(playPositionInMilliseconds)
                            }
                        }
                    }
                }
                // Returning false leaves the SeekBar to handle the drag and move its thumb itself.
                return false
            }
        })
        mediaPlayer.isLooping = isLooping
        mediaPlayer.setOnBufferingUpdateListener(this)
        mediaPlayer.setOnCompletionListener(this)
        // Runs once prepareAsync finishes; the duration must be stored before the updater divides
        // by it, and start must come first because the updater only runs while playing.
        mediaPlayer.setOnPreparedListener(object : MediaPlayer.OnPreparedListener {
            override fun onPrepared(mp: MediaPlayer?) {
                mediaFileLengthInMilliseconds = mp!!.duration
                mp.start()
                primarySeekBarProgressUpdater()
            }
        })

        // Both paths end in startPlay; full-song mode first waits on the network lookup for the
        // address.
        if (isFullSong)
            loadFullSong()
        else
            startPlay()
    }

    /**
     * Preparation is asynchronous, so playback begins in the prepared listener, not here.
     */
    private fun startPlay() {
        try {
            mediaPlayer.setDataSource(previewUrl)
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC)
            mediaPlayer.prepareAsync()
        } catch (e: IOException) {
            e.printStackTrace()
            // Nothing can play, so the screen closes as it does when loading fails.
            finish()
        }
    }

    /**
     * Converts position to percent: 45000 ms of 180000 ms sets progress 25. It reposts itself each
     * 1000 ms and stops once the player is no longer playing.
     */
    private fun primarySeekBarProgressUpdater() {
        if (mediaPlayer.isPlaying) {
            (findViewById<View>(R.id.seekBar) as SeekBar).progress = (mediaPlayer.currentPosition.toFloat() / mediaFileLengthInMilliseconds * 100).toInt()
        }
        if (mediaPlayer.isPlaying) {
            handler.postDelayed({ primarySeekBarProgressUpdater() }, 1000)
        }
    }

    /**
     * With looping on, the player restarts the track instead of reporting completion, so this
     * closes the screen only for a single play.
     */
    override fun onCompletion(mp: MediaPlayer) {
        finish()
    }

    /**
     * Percent runs 0 to 100 and caps how far a touch seek may go.
     */
    override fun onBufferingUpdate(mp: MediaPlayer, percent: Int) {
        (findViewById<View>(R.id.seekBar) as SeekBar).secondaryProgress = percent
    }

    private fun killMediaPlayer() {
        // Wrapped so a failing release cannot stop onDestroy from cancelling the request.
        try {
            mediaPlayer.release()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onPause() {
        MobclickAgent.onPause(this)
        super.onPause()
    }

    override fun onResume() {
        MobclickAgent.onResume(this)
        super.onResume()
    }

    override fun onDestroy() {
        // Pending updater posts are dropped first, so none touches the player after it is
        // released.
        handler.removeCallbacksAndMessages(null)
        killMediaPlayer()
        request?.cancel()
        super.onDestroy()
    }

    private fun loadFullSong() {
        val url = "https://osu.ppy.sh/api/get_beatmaps?k=YOUR_API_KEY&s=${beatmap.id}"
        // The callback receives either a Success holding the body text or a Failure holding the
        // error.
        request = Fuel.get(url).responseString { request, response, result ->
            when (result) {
                is Result.Success -> {
                    val s = result.value
                    val gson = Gson()
                    val listType = object : TypeToken<ArrayList<Difficulty>>() {}.type
                    // An error object or an empty body counts as no difficulty, so the screen closes.
                    val list: ArrayList<Difficulty> = (try {
                        gson.fromJson<ArrayList<Difficulty>>(s, listType)
                    } catch (e: JsonSyntaxException) {
                        null
                    }) ?: ArrayList()
                    // Sorting by difficultyrating ascending puts the hardest difficulty last:
                    // ratings 2.1, 5.4 and 3.3 become 2.1, 3.3, 5.4, and the 5.4 entry is chosen.
                    if (list.size > 1) {
                        list.sortBy {
                            it.difficultyrating
                        }
                    }
                    if (list.size > 0) {
                        val diff = list[list.size - 1]
                        // The full-song address is built from the chosen difficulty's beatmap_id
                        // instead of the set id used for the preview.
                        previewUrl = "http://bloodcat.com/osu/a/${diff.beatmap_id}"
                        startPlay()
                    } else
                        finish()
                }
                is Result.Failure -> {
                    // A network or HTTP error leaves nothing to play, so the screen closes.
                    val e = result.error
                    e.printStackTrace()
                    finish()
                }
            }
        }
    }
}
