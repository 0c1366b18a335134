/*
 * Shows the download queue kept by DownloadService and lets the user pause, resume, cancel and
 * clear its entries. Nothing is wired up until the bound service connects: onServiceConnected
 * takes the service's list, builds the adapter and the list listeners, and registers a local
 * receiver for progress and list-change broadcasts. A tap starts or pauses one entry and a long
 * press removes it. The menu pauses all, resumes all or clears finished entries; the last two run
 * background tasks that work on a copy of the list and apply their results on the main thread.
 * Whenever the list ends up empty, an animation is shown in its place.
 */
package com.myapp.downloader.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.myapp.downloader.R;
import com.myapp.downloader.adapter.DownloadListAdapter;
import com.myapp.downloader.bean.Beatmap;
import com.myapp.downloader.service.DownloadService;
import com.myapp.downloader.util.Const;
import com.myapp.downloader.util.Utils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class DownloadsActivity extends SherlockFragmentActivity {
    private ListView listView;
    /**
     * Each task is kept so that a second menu tap is ignored while one runs, and so that onDestroy
     * can cancel it.
     */
    private AsyncTask clearTask;
    private AsyncTask resumeTask;
    /**
     * Both this and the manager are set only in onServiceConnected, the manager first, so a
     * non-null receiver means the manager exists too.
     */
    private BroadcastReceiver mReceiver;
    /**
     * The service's list, set on connection and null until then, which the menu handlers check.
     */
    private LinkedList<Beatmap> beatmapList;
    private DownloadListAdapter adapter;
    private DownloadService downloadService;
    private LocalBroadcastManager mLocalBroadcastManager;
    /**
     * Last scroll state reported by the list; progress rows are redrawn only while it is idle.
     */
    public int scrollStates;
    /**
     * The two actions the receiver handles: per-row progress and a full list refresh.
     */
    public static final String ACTION_DOWNLOAD_PROGRESS = "com.myapp.downloader.progressupdate";
    public static final String ACTION_UPDATE_LIST = "com.myapp.downloader.progressfinished";
    /**
     * Holds the animation shown in place of an empty list.
     */
    private ImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.downloading_list);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        listView = (ListView) findViewById(R.id.mainListView);
        imageView = (ImageView) findViewById(R.id.animation_imageView);
        // Set as the background so it can be started later through getBackground when the list is
        // empty.
        imageView.setBackgroundResource(R.drawable.animation);

        Intent intent = new Intent(this, DownloadService.class);
        // BIND_AUTO_CREATE starts the service if it is not running. The list, adapter and receiver
        // all wait for onServiceConnected.
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        Utils.setBackground(this, getSupportActionBar());
    }

    @Override
    protected void onDestroy() {
        unbindService(serviceConnection);
        // unbindService does not call onServiceDisconnected, so the receiver goes here.
        if (mReceiver != null) {
            mLocalBroadcastManager.unregisterReceiver(mReceiver);
        }
        // A cancelled task skips onPostExecute, so neither task touches the list or the views
        // after the activity is gone.
        if(resumeTask != null && resumeTask.getStatus() != AsyncTask.Status.FINISHED) {
            resumeTask.cancel(true);
        }
        if(clearTask != null && clearTask.getStatus() != AsyncTask.Status.FINISHED) {
            clearTask.cancel(true);
        }
        super.onDestroy();
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder gives direct access to the service object, so its methods are called on
            // it directly.
            downloadService = ((DownloadService.MyBinder) service).getService();
            beatmapList = downloadService.getBeatmapList();

            // The adapter reads the service's list, so changes made here or by the service show
            // after notifyDataSetChanged.
            adapter = new DownloadListAdapter(DownloadsActivity.this, beatmapList);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                    Beatmap beatmap = (Beatmap) parent.getItemAtPosition(position);
                    if (beatmap != null) {
                        // The flag guards a row against repeated taps: once it is set, later taps
                        // on the same row do nothing here.
                        if (!beatmap.isSwitchingState) {
                            beatmap.isSwitchingState = true;
                            // Failed and paused rows start the download, waiting and downloading
                            // ones pause it
                            switch (beatmap.getDownloadState()) {
                                case Const.FAILED:
                                case Const.PAUSED: {
                                    // The service takes over the entry; this activity only sets
                                    // the flag.
                                    downloadService.download(beatmap);
                                    break;
                                }
                                case Const.WAITING:
                                case Const.DOWNLOADING: {
                                    // PAUSED is set before the pause broadcast, so the row shows
                                    // as paused at once.
                                    beatmap.setDownloadState(Const.PAUSED);
                                    // Without pause-resume support, the byte count restarts at
                                    // zero so that a later download counts from the start.
                                    if (!beatmap.isPauseResumeSupport()) {
                                        beatmap.downloadSize = 0;
                                    }
                                    Intent myIntent = new Intent();
                                    myIntent.setAction(DownloadService.ACTION_PAUSE);
                                    // The entry is named by the adapter's item id for this row.
                                    myIntent.putExtra("id", (int) parent.getItemIdAtPosition(position));
                                    mLocalBroadcastManager.sendBroadcast(myIntent);
                                    adapter.notifyDataSetChanged();
                                    break;
                                }
                            }
                        }
                    }
                }
            });

            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    Beatmap beatmap = (Beatmap) parent.getItemAtPosition(position);
                    if (beatmap != null) {

                        // Finished entries have no task to stop, so they are only dropped from the
                        // list and the saved list is rewritten.
                        if (beatmap.getDownloadState() == Const.FINISHED) {
                            beatmapList.remove(beatmap);
                            adapter.notifyDataSetChanged();
                            downloadService.saveDownloadList();
                        } else {
                            // The task is cancelled by beatmap id before removal. The temp file is
                            // deleted here in every state except DOWNLOADING.
                            Intent myIntent = new Intent();
                            myIntent.setAction(DownloadService.ACTION_CANCEL);
                            myIntent.putExtra("id", beatmap.getId());
                            mLocalBroadcastManager.sendBroadcast(myIntent);
                            if (beatmap.getDownloadState() != Const.DOWNLOADING) {
                                downloadService.deleteBeatmapTempFile(beatmap);
                            }
                            beatmapList.remove(beatmap);
                            adapter.notifyDataSetChanged();
                            // The service is told to re-check the list only after the entry has
                            // left it.
                            downloadService.checkList();
                        }

                        // After either branch, an emptied list shows the animation.
                        if(beatmapList.size() == 0) {
                            imageView.setVisibility(View.VISIBLE);
                            AnimationDrawable animationDrawable = (AnimationDrawable) imageView.getBackground();
                            animationDrawable.start();
                        }
                    }
                    // Returning true consumes the long press, so the row's click listener does not
                    // also fire.
                    return true;
                }
            });

            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                    scrollStates = scrollState;
                }

                @Override
                public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                }
            });

            // Taken here, not in onCreate, so the manager exists whenever the receiver does.
            mLocalBroadcastManager = LocalBroadcastManager.getInstance(DownloadsActivity.this);
            IntentFilter filter = new IntentFilter();
            filter.addAction(ACTION_DOWNLOAD_PROGRESS);
            filter.addAction(ACTION_UPDATE_LIST);
            mReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getAction().equals(ACTION_DOWNLOAD_PROGRESS)) {
                        // only update the visible row while the list is not scrolling
                        if (scrollStates == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                            // -10 is the fallback when the extra is missing. It is below any first
                            // visible position, so such a broadcast is ignored.
                            int position = intent.getIntExtra("position", -10);
                            if (position >= listView.getFirstVisiblePosition() && position <= listView.getLastVisiblePosition()) {
                                try {
                                    // Only the one visible row's views are changed directly, which
                                    // avoids a full list redraw for each progress broadcast.
                                    Beatmap beatmap = (Beatmap) listView.getItemAtPosition(position);
                                    if (beatmap != null) {
                                        // A positive total is needed for the progress to mean
                                        // anything, and it keeps the divisions below from dividing
                                        // by zero.
                                        if (beatmap.getDownloadState() == Const.DOWNLOADING && beatmap.getTotalSize() > 0) {
                                            // Child views are indexed from the first visible row;
                                            // for example, position 12 with first visible position
                                            // 10 is child 2.
                                            View v = listView.getChildAt(position - listView.getFirstVisiblePosition());
                                            if (v != null) {
                                                // For example, 5,242,880 of 10,485,760 bytes reads
                                                // as 5.00 MB/10.00 MB 50 %.
                                                String formatter = "%.2f MB/%.2f MB %d %%";
                                                TextView progressTextView = (TextView) v.findViewById(R.id.progressTextView);
                                                ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
                                                progressTextView.setText(String.format(formatter, beatmap.downloadSize / (1024.0 * 1024.0), beatmap.getTotalSize() / (1024.0 * 1024.0), beatmap.downloadSize * 100 / beatmap.getTotalSize()));
                                                progressBar.setProgress((int) (beatmap.downloadSize * 100 / beatmap.getTotalSize()));
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    // Any error while updating a row is logged and dropped, so one
                                    // bad broadcast does not stop the receiver.
                                    e.printStackTrace();
                                }
                            }
                        }
                    } else if (intent.getAction().equals(ACTION_UPDATE_LIST)) {
                        // A list change redraws every row and brings back the animation if nothing
                        // is left.
                        adapter.notifyDataSetChanged();
                        if(beatmapList.size() == 0) {
                            imageView.setVisibility(View.VISIBLE);
                            AnimationDrawable animationDrawable = (AnimationDrawable) imageView.getBackground();
                            animationDrawable.start();
                        }
                    }
                }
            };
            // Registered with the local manager, so only broadcasts sent inside this app reach it.
            mLocalBroadcastManager.registerReceiver(mReceiver, filter);

            // Covers a queue that is already empty when the screen opens.
            if(beatmapList.size() == 0) {
                imageView.setVisibility(View.VISIBLE);
                AnimationDrawable animationDrawable = (AnimationDrawable) imageView.getBackground();
                animationDrawable.start();
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            // Called only when the service goes away unexpectedly, not on unbindService; the
            // receiver is unregistered with it.
            downloadService = null;
            mLocalBroadcastManager.unregisterReceiver(mReceiver);
        }
    };

    @Override
    protected void onPause() {
        // Analytics session tracking, paired with the call in onResume.
        MobclickAgent.onPause(this);
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.downloads_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        MobclickAgent.onResume(this);
        super.onResume();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays true for home and for taps ignored because a task is running, so those count as
        // handled.
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home: {
                finish();
                break;
            }
            case R.id.downloads_pause_all: {
                // Pause all is ignored while resume all is still walking the list.
                if(resumeTask != null && resumeTask.getStatus() != AsyncTask.Status.FINISHED) {
                    break;
                }
                // Not the field, which is set only once the service has connected.
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(DownloadService.ACTION_PAUSE_ALL));
                result = super.onOptionsItemSelected(item);
                break;
            }
            case R.id.downloads_resume_all: {
                // Before the service has connected there is no list to walk.
                if(beatmapList == null || resumeTask != null && resumeTask.getStatus() != AsyncTask.Status.FINISHED) {
                    break;
                }
                // From Honeycomb on, execute runs tasks one after another on a shared serial
                // executor. The thread pool lets this task start without waiting behind other
                // tasks.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    resumeTask = new ResumeAllTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    resumeTask = new ResumeAllTask().execute();
                }
                result = super.onOptionsItemSelected(item);
                break;
            }
            case R.id.downloads_clear_finished: {
                if(beatmapList == null || clearTask != null && clearTask.getStatus() != AsyncTask.Status.FINISHED) {
                    break;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    // Same executor choice as for resume all.
                    clearTask = new ClearFinishedTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    clearTask = new ClearFinishedTask().execute();
                }
                result = super.onOptionsItemSelected(item);
                break;
            }
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Removes every finished entry. The background pass narrows a copy down to finished entries,
     * and the main thread then removes them from the real list.
     */
    class ClearFinishedTask extends AsyncTask<Void, Void, Void> {
        /**
         * A copy taken on the main thread, left with the finished rows. The list itself, which the
         * service and the adapter share, changes on the main thread only.
         */
        private final List<Beatmap> finished = new ArrayList<Beatmap>(beatmapList);

        @Override
        protected Void doInBackground(Void... params) {
            // Cancellation is checked between items.
            for(Iterator<Beatmap> iterator = finished.iterator(); iterator.hasNext() && !isCancelled();) {
                // Entries that are not finished leave the copy, leaving only the ones to remove.
                if(iterator.next().getDownloadState() != Const.FINISHED) {
                    iterator.remove();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the main thread only if the task was not cancelled. Only the entries the
            // copy found finished are removed, so anything added since the copy was taken stays.
            beatmapList.removeAll(finished);
            adapter.notifyDataSetChanged();
            // The saved list is rewritten after the removal, so it matches what the screen now
            // shows.
            downloadService.saveDownloadList();
            if(beatmapList.size() == 0) {
                imageView.setVisibility(View.VISIBLE);
                AnimationDrawable animationDrawable = (AnimationDrawable) imageView.getBackground();
                animationDrawable.start();
            }
        }
    }

    /**
     * Starts every failed or paused entry. A background pass walks a copy and hands each such
     * entry to the main thread through publishProgress.
     */
    class ResumeAllTask extends AsyncTask<Void, Beatmap, Void> {
        /** A copy taken on the main thread; the rows are handed back there to be downloaded. */
        private final List<Beatmap> beatmaps = new ArrayList<Beatmap>(beatmapList);

        @Override
        protected Void doInBackground(Void... params) {
            // Cancellation is checked before each entry, so a cancelled task stops handing out
            // entries.
            for(Beatmap beatmap: beatmaps) {
                if(isCancelled()) {
                    break;
                }
                // Rows already switching are skipped. Every row visited gets the flag, but only
                // failed and paused rows are passed to download.
                if(beatmap.isSwitchingState) {
                    continue;
                }
                beatmap.isSwitchingState = true;
                if(beatmap.getDownloadState() == Const.FAILED || beatmap.getDownloadState() == Const.PAUSED) {
                    // publishProgress queues the entry for onProgressUpdate on the main thread,
                    // where download is called.
                    publishProgress(beatmap);
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Beatmap... values) {
            // A row removed since the copy was taken stays removed.
            if (beatmapList.contains(values[0])) {
                // download runs on the main thread, as it does for taps.
                downloadService.download(values[0]);
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // One redraw at the end covers every state change made during the pass; it is skipped
            // if the task was cancelled.
            adapter.notifyDataSetChanged();
        }
    }
}
