/*
 * Shows the difficulties of one beatmap set. It fetches them as JSON from a web API and lists them
 * sorted by rating. onCreate wires up the list and the swipe widget, then calls onRefresh, which
 * cancels any pending request and calls load. The load callback replaces the contents of the
 * shared data list and notifies the adapter that wraps it. Tapping an approved difficulty opens
 * ScoresActivity for it, a long press offers to queue an image download through the system
 * DownloadManager, and the held request is cancelled on destroy.
 */
package com.myapp.downloader.activity

import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.support.v4.widget.SwipeRefreshLayout
import android.view.View
import android.widget.AdapterView
import com.actionbarsherlock.app.SherlockActivity
import com.actionbarsherlock.view.MenuItem
import com.github.kittinunf.fuel.core.requests.CancellableRequest
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.result.Result
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.myapp.downloader.R
import com.myapp.downloader.adapter.DifficultyListAdapter
import com.myapp.downloader.bean.Difficulty
import com.myapp.downloader.util.Utils
import com.umeng.analytics.MobclickAgent
import kotlinx.android.synthetic.main.difficulty_list.*
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.toast
import java.io.File

class DifficultyActivity : SherlockActivity(), AnkoLogger, SwipeRefreshLayout.OnRefreshListener {

    /**
     * The single list instance the adapter reads. load mutates it in place rather than replacing
     * it, so the adapter always sees the current entries.
     */
    private val data by lazy { arrayListOf<Difficulty>() }
    private val adapter by lazy { DifficultyListAdapter(this@DifficultyActivity, data) }
    /**
     * Handle of the request in flight, kept so onRefresh and onDestroy can cancel it. It is null
     * until the first load.
     */
    private var request: CancellableRequest? = null

    /**
     * Read once from the launching intent. If the extra is absent the value is -1, and it is still
     * sent to the API unchanged.
     */
    private val beatmapSetId by lazy { intent.getIntExtra("beatmapSetId", -1) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        MobclickAgent.onEvent(this@DifficultyActivity, "details")

        setContentView(R.layout.difficulty_list)

        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        swipe_refresh_widget.setColorSchemeResources(R.color.color1, R.color.color2, R.color.color3, R.color.color4)
        swipe_refresh_widget.setOnRefreshListener(this@DifficultyActivity)
        listview.adapter = adapter
        listview.setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                // The nullable cast lets a position with no item end the click without any action.
                val difficulty = parent.getItemAtPosition(position) as Difficulty?
                if (difficulty != null) {
                    // Only codes 1, 2 and 3 count as approved. For 0, -1, -2 or any other value
                    // the tap does nothing.
                    val approved = when(difficulty.approved) {
                        2, 3, 1 -> true
                        0, -1, -2 -> false
                        else -> false
                    }
                    if (approved) {
                        val intent = Intent(this@DifficultyActivity, ScoresActivity::class.java)
                        intent.putExtra("beatmapId", difficulty.beatmap_id)
                        intent.putExtra("title", difficulty.title)
                        intent.putExtra("difficulty", difficulty.version)
                        intent.putExtra("mode", difficulty.mode)
                        startActivity(intent)
                    }
                }
            }
        })

        // The long-press download path is registered only on Gingerbread or later, the level where
        // DownloadManager exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            listview.setOnItemLongClickListener(object : AdapterView.OnItemLongClickListener {
                override fun onItemLongClick(parent: AdapterView<*>, view: View, position: Int, id: Long): Boolean {
                    val difficulty = parent.getItemAtPosition(position) as Difficulty?
                    if (difficulty != null) {
                        AlertDialog.Builder(this@DifficultyActivity)
                                .setCancelable(true)
                                .setMessage(R.string.download_bg)
                                .setPositiveButton(R.string.ok, object : DialogInterface.OnClickListener {
                                    override fun onClick(dialog: DialogInterface, which: Int) {
                                        // Creates the public Downloads folder if it is missing,
                                        // before DownloadManager is told to write there.
                                        val direct = File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS)
                                        if (!direct.exists()) {
                                            direct.mkdirs()
                                        }

                                        val dm = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                                        val uri = Uri.parse("http://bloodcat.com/osu/i/" + difficulty.beatmap_id)
                                        val r = DownloadManager.Request(uri)
                                        // The file name is the set id followed by the beatmap id
                                        // in parentheses, so set 123 with map 456 gives
                                        // "123(456).jpg".
                                        r.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, difficulty.beatmapset_id.toString() + "(" + difficulty.beatmap_id + ").jpg")
                                        // Setting notification visibility needs Honeycomb; older
                                        // versions keep the default notification behaviour.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                                            r.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                                        dm.enqueue(r)
                                    }
                                })
                                .setNegativeButton(R.string.cancel, null)
                                .show()
                    }
                    // Returning true consumes the long press, so the normal click listener does
                    // not also open ScoresActivity.
                    return true
                }
            })
        }

        Utils.setBackground(this@DifficultyActivity, supportActionBar)
        // The first load runs right away, through the same path as a manual swipe.
        onRefresh()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item!!.itemId) {
            android.R.id.home -> { finish(); true }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onDestroy() {
        // Cancels any fetch still pending before the activity is torn down.
        request?.cancel()

        super.onDestroy()
    }

    override fun onRefresh() {
        // Cancelling first keeps two loads from racing to fill the same data list.
        request?.cancel()
        load()
    }

    fun load() {
        // Posted so the spinner is turned on after the widget is laid out; calling setRefreshing
        // directly during onCreate may not show it.
        swipe_refresh_widget.post {
            swipe_refresh_widget.setRefreshing(true)
        }
        // The set id is concatenated unescaped as the s query parameter.
        val url = "https://osu.ppy.sh/api/get_beatmaps?k=YOUR_API_KEY&s=" + beatmapSetId
        val httpAsync = url.httpGet().responseString { request, response, result ->
            swipe_refresh_widget.setRefreshing(false)
            when (result) {
                is Result.Failure -> {
                    val ex = result.error
                    ex.printStackTrace()
                    toast(R.string.failed_to_load_data)
                }
                is Result.Success -> {
                    val json = result.value
                    // An error object or an empty body is no list: it fails like the request.
                    val list = try {
                        // The anonymous TypeToken subclass keeps the generic element type, so Gson
                        // builds Difficulty objects instead of generic maps.
                        Gson().fromJson<ArrayList<Difficulty>>(json, object : TypeToken<ArrayList<Difficulty>>() {

                        }.type)
                    } catch (e: JsonSyntaxException) {
                        null
                    }
                    if (list == null) {
                        toast(R.string.failed_to_load_data)
                        return@responseString
                    }
                    // Old entries are cleared only after a successful parse, so a failed load
                    // leaves the previous list on screen.
                    data.clear()
                    data.addAll(list)

                    // Sorts ascending by difficultyrating, so the easiest entry is first. A list
                    // of zero or one entries is left as it is.
                    if (data.size > 1) {
                        data.sortWith(compareBy { it.difficultyrating })
                    }

                    adapter.notifyDataSetChanged()
                }
            }
        }
        // Kept so that a later refresh or onDestroy can cancel this fetch.
        request = httpAsync
    }

}
