/*
 * Runs beatmap downloads as a started and bound Android service. download() adds a beatmap to the
 * persisted beatmapList and then either starts a DownloadTask right away, with at most two
 * running, or parks it in queuedList. Each finished or cancelled task calls checkList, which
 * promotes the next queued task, saves the list and drops foreground mode when idle. Pause,
 * cancel, pause-all and stop requests arrive as local broadcasts, and progress and list changes go
 * back to DownloadsActivity the same way. The list is read from private storage in onCreate and
 * written back after each change, with running or waiting states turned into PAUSED.
 */
package com.myapp.downloader.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.myapp.downloader.R;
import com.myapp.downloader.activity.DownloadsActivity;
import com.myapp.downloader.bean.Beatmap;
import com.myapp.downloader.util.BeatmapDatabase;
import com.myapp.downloader.util.Const;
import com.myapp.downloader.util.PreferencesUtils;
import com.myapp.downloader.widget.AuthorizationFailEvent;
import com.myapp.downloader.widget.BusProvider;
import com.myapp.downloader.widget.UnZipper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.Observable;
import java.util.Observer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DownloadService extends Service implements Observer {

	/**
	 * Local broadcast actions handled by the receiver registered in onCreate; cancel and pause
	 * expect the beatmap id in the "id" int extra.
	 */
	public static final String ACTION_STOP_SERVICE = "com.myapp.downloader.stopservice";
	public static final String ACTION_PAUSE = "com.myapp.downloader.pausetask";
	public static final String ACTION_CANCEL = "com.myapp.downloader.canceltask";
	public static final String ACTION_PAUSE_ALL = "com.myapp.downloader.pausealltask";
	
	private LocalBroadcastManager mLocalBroadcastManager;

	private String downloadPath;
	/**
	 * Tasks created but not yet started, in start order; checkList takes from the head.
	 */
	private LinkedList<DownloadTask> queuedList = new LinkedList<DownloadService.DownloadTask>();
	/**
	 * Every beatmap the user has asked for, in any state; this is the object serialized to the
	 * "downloadList" file and the list whose indexes progress broadcasts report.
	 */
	private LinkedList<Beatmap> beatmapList;

	private MyBinder myBinder = new MyBinder();
	private SharedPreferences sharedPreferences;
	private PendingIntent downloadPendingIntent;
	private Notification downloadNotification;
	/**
	 * Tasks currently executing; download and checkList only add to it while it holds fewer than
	 * two.
	 */
	private LinkedList<DownloadTask> downloadTaskList = new LinkedList<DownloadService.DownloadTask>();
	private BroadcastReceiver mReceiver;
	/**
	 * Makes calls to saveDownloadList run one at a time so two writers cannot interleave on the
	 * same file.
	 */
	private final Object saveListLock = new Object();

	@Override
	public void onCreate() {
		super.onCreate();

		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		// Loads the saved list and the download path; beatmapList stays null if the file is
		// missing or unreadable, which the next check covers.
		this.openDownloadList();

		if (beatmapList == null) {
			beatmapList = new LinkedList<Beatmap>();
		}

		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_CANCEL);
		filter.addAction(ACTION_PAUSE);
		filter.addAction(ACTION_PAUSE_ALL);
		filter.addAction(ACTION_STOP_SERVICE);

		mReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				// Defaults to -1 when the extra is missing, so no task matches unless a beatmap
				// has that id.
				int id = intent.getIntExtra("id", -1);
				if (action == null) {
					return;
				}
				// Running tasks are searched before queued ones and only the first match is
				// cancelled; the task's onCancelled takes it out of its list and decides whether
				// the temp file stays.
				if (action.equals(ACTION_CANCEL)) {
					for (DownloadTask downloadTask : downloadTaskList) {
						if (downloadTask.beatmap.getId() == id) {
							downloadTask.cancel(true);
							return;
						}
					}

					for (DownloadTask downloadTask : queuedList) { // 删除队列中的任务
						if (downloadTask.beatmap.getId() == id) {
							downloadTask.cancel(true);
							return;
						}
					}
				} else if (action.equals(ACTION_PAUSE_ALL)) {
					// The queue is emptied first so that checkList, run from each cancelled task's
					// onCancelled, has nothing to promote.
					queuedList.clear();
					for(Beatmap beatmap : beatmapList){
						if(beatmap.getDownloadState() == Const.DOWNLOADING || beatmap.getDownloadState() == Const.WAITING){
							// States are set to PAUSED before the tasks are cancelled, so
							// onCancelled keeps the partial .tmp file for beatmaps that support
							// resuming.
							beatmap.setDownloadState(Const.PAUSED);
							if(!beatmap.isPauseResumeSupport()){
								beatmap.downloadSize = 0;
							}
						}
					}
					for (DownloadTask downloadTask : downloadTaskList) {
							// Cleared again in onCancelled once the cancellation has been handled.
							downloadTask.beatmap.isSwitchingState = true;
							downloadTask.cancel(true);
					}
					
					mLocalBroadcastManager.sendBroadcast(new Intent(DownloadsActivity.ACTION_UPDATE_LIST));
				} else if (action.equals(ACTION_PAUSE)) {
					for (DownloadTask downloadTask : downloadTaskList) {
						if (downloadTask.beatmap.getId() == id) {
							downloadTask.cancel(true);
							return;
						}
					}

					for (DownloadTask downloadTask : queuedList) { // 删除队列中的任务
						if (downloadTask.beatmap.getId() == id) {
							downloadTask.cancel(true);
							return;
						}
					}
				} else if (action.equals(ACTION_STOP_SERVICE)) {
					// Stops only when nothing is running or queued; otherwise the request has no
					// effect.
					checkToStopSelf();
				}
			}
		};

		mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
		mLocalBroadcastManager.registerReceiver(mReceiver, filter);
		
		// 创建通知
		NotificationCompat.Builder mNotifyBuilder = new NotificationCompat.Builder(this);
		Intent intent = new Intent(this, DownloadsActivity.class);
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		stackBuilder.addParentStack(DownloadsActivity.class);
		stackBuilder.addNextIntent(intent);
		// FLAG_CANCEL_CURRENT replaces any earlier pending intent with this one; the parent stack
		// gives DownloadsActivity its declared back navigation.
		downloadPendingIntent = stackBuilder.getPendingIntent(0,
				PendingIntent.FLAG_CANCEL_CURRENT);
		// Built once and reused by every startForeground call with id 10000.
		downloadNotification = mNotifyBuilder
				.setContentIntent(downloadPendingIntent)
				.setSmallIcon(R.drawable.app_icon)
				.setTicker(getResources().getString(R.string.start_downloading))
				.setAutoCancel(true)
				.setContentTitle(getResources().getString(R.string.app_name))
				.setContentText(getResources().getString(R.string.downloading))
				.build();

	}
	
	/**
	 * Uses the same "<id>.tmp" name in downloadPath that DownloadTask writes to.
	 */
	public void deleteBeatmapTempFile(Beatmap beatmap){
		File downloadFile = new File(downloadPath, beatmap.getId() + ".tmp");
		if(downloadFile.exists()){
			downloadFile.delete();
		}
	}

	/**
	 * Returns the service's own list object, so callers see and change the service's state.
	 */
	public LinkedList<Beatmap> getBeatmapList() {
		return beatmapList;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return myBinder;
	}

	/**
	 * Lets bound clients in the same process reach the service object directly.
	 */
	public class MyBinder extends Binder {

		public DownloadService getService() {
			return DownloadService.this;

		}
	}

	@Override
	public void onDestroy() {
		// Cleared so that checkList in onCancelled starts nothing new while the service shuts
		// down.
		queuedList.clear();
		for (DownloadTask downloadTask : downloadTaskList) {
			// PAUSED before cancel keeps resumable partial files on disk.
			downloadTask.beatmap.setDownloadState(Const.PAUSED);
			downloadTask.cancel(true);
		}
	
		mLocalBroadcastManager.unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	@SuppressWarnings("unchecked")
	private void openDownloadList() {
		FileInputStream fileInputStream = null;
		try {
			fileInputStream = openFileInput("downloadList");
			ObjectInputStream objectInputStream = new ObjectInputStream(
					fileInputStream);
			beatmapList = (LinkedList<Beatmap>) objectInputStream.readObject();
			for(Beatmap beatmap : beatmapList){
				// No task survives a restart, so anything that was running or waiting is shown as
				// paused and can be resumed by hand.
				if(beatmap.getDownloadState() == Const.WAITING || beatmap.getDownloadState() == Const.DOWNLOADING){
					beatmap.setDownloadState(Const.PAUSED);
				}
			}
			objectInputStream.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} finally {
			// Also closed when reading fails, e.g. on a changed class or corrupt data.
			if (fileInputStream != null) {
				try {
					fileInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Falls back to a Songs folder on external storage when no path preference is set.
		downloadPath = sharedPreferences.getString("download_path",
				Environment.getExternalStorageDirectory() + File.separator
						+ "osu!droid/Songs");
	}

	/**
	 * Overwrites the private "downloadList" file with the whole list; write failures are only
	 * logged.
	 */
	public void saveDownloadList() {
	    synchronized (saveListLock) {
		try {
			FileOutputStream fout = openFileOutput("downloadList",
					MODE_PRIVATE);
			ObjectOutputStream objectOutputStream = new ObjectOutputStream(fout);
			objectOutputStream.writeObject(beatmapList);
			objectOutputStream.flush();
			objectOutputStream.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	    }
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Only intents carrying a Parcelable "beatmap" start a download; others do nothing.
			Beatmap beatmap = intent.getParcelableExtra("beatmap");
			
			if (beatmap != null) {
				// Read on every start so a changed path or option applies to the next beatmap;
				// each beatmap stores its own option flags, which DownloadTask later sends with
				// the request.
				downloadPath = sharedPreferences.getString("download_path",
						Environment.getExternalStorageDirectory()
								+ File.separator + "osu!droid/Songs");
				beatmap.setFixBug(sharedPreferences.getBoolean("fixDroidBugs",
						false));
				beatmap.setClearVideoBG(sharedPreferences.getBoolean(
						"clearVideoSb", false));
				beatmap.setClearSkin(sharedPreferences.getBoolean("clearSkin",
						false));
				beatmap.setPauseResumeSupport(sharedPreferences.getBoolean(
						"pauseResumeSupport", true));
				download(beatmap);
			}
		}
		// START_NOT_STICKY: the system does not restart the service with a null intent after
		// killing it.
		return START_NOT_STICKY;
	}

	/**
	 * Ignores a beatmap already in the list unless it is FAILED or PAUSED, in which case it is
	 * retried or resumed with its existing entry.
	 */
	public void download(Beatmap beatmap) {
		boolean isInList = false;
		if ((beatmapList.contains(beatmap) && beatmap.getDownloadState() != Const.FAILED && beatmap
				.getDownloadState() != Const.PAUSED)) {
			isInList = true;
		}
		if (isInList) {
			Toast.makeText(this,
					getResources().getString(R.string.task_in_downloads),
					Toast.LENGTH_SHORT).show();
		} else {
			// A retried or resumed beatmap is already listed and is not added twice.
			if (!beatmapList.contains(beatmap)) {
				beatmapList.add(beatmap);
			}
			// The start toast shows only for new downloads, not for retries or resumes.
			if ((beatmap.getDownloadState() != Const.FAILED && beatmap
					.getDownloadState() != Const.PAUSED)) {

				boolean showNonEnglish = sharedPreferences.getBoolean(
						"nonEnglish", true);
				String name = null;
				// Falls back to the plain title when the Unicode title is disabled, empty or the
				// literal text "null".
				if (showNonEnglish
						&& !TextUtils.isEmpty(beatmap.getTitleUnicode())
						&& !beatmap.getTitleUnicode().equals("null")) {
					name = beatmap.getTitleUnicode();
				} else {
					name = beatmap.getTitle();
				}

				Toast.makeText(
						this,
						getText(R.string.start_downloading) + " "
								+ name, Toast.LENGTH_SHORT).show();
			}

			// Example: with two tasks running, a third beatmap becomes WAITING and is queued; it
			// starts when checkList runs after one of the two ends.
			if (downloadTaskList.size() < 2) { // 只允许两个任务执行异步方法
				beatmap.setDownloadState(Const.DOWNLOADING);
				DownloadTask downloadTask = new DownloadTask(beatmap);
				// From Honeycomb on, execute() runs tasks one after another, so the thread pool is
				// asked for explicitly to let both slots run at once.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					downloadTask.executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					downloadTask.execute();
				}
				downloadTaskList.add(downloadTask);
				startForeground(10000, downloadNotification);
			} else {
				beatmap.setDownloadState(Const.WAITING);
				DownloadTask downloadTask = new DownloadTask(beatmap);
				queuedList.add(downloadTask);
			}
			
			// Clears the flag a pause-all may have left set, now that the beatmap is scheduled
			// again.
			beatmap.isSwitchingState = false;
			mLocalBroadcastManager.sendBroadcast(new Intent(DownloadsActivity.ACTION_UPDATE_LIST));
			saveDownloadList();
		}
	}

	/**
	 * Downloads one beatmap into "<id>.tmp", then renames it to the server-given name and records
	 * it. The constructor runs on the caller's thread, doInBackground on a pool thread, and
	 * onPostExecute or onCancelled on the main thread, where the shared lists are changed.
	 */
	class DownloadTask extends AsyncTask<String, Integer, Integer> {

		File downloadDir = null;
		File downloadFile = null;
		Beatmap beatmap;
		String downloadUrl;
		String fileName;

		DownloadTask(Beatmap beatmap) {
			this.beatmap = beatmap;
			downloadUrl = "http://bloodcat.com/osu/s/" + beatmap.getId();
			// downloadPath is read now, so a queued task keeps the path that was set when it was
			// created even if the setting changes before it starts.
			downloadDir = new File(downloadPath);
			if (!downloadDir.exists()) {
				downloadDir.mkdirs();
			}
			downloadFile = new File(downloadDir, beatmap.getId() + ".tmp");
		}

		@Override
		protected Integer doInBackground(String... params) {
			try {
				DownloadFile(downloadUrl, downloadFile);
			} catch (Exception e) {
				e.printStackTrace();
				// A negative result marks failure for onPostExecute; success returns the id, so an
				// id of zero or below also counts as failure there.
				return -1;
			}
			return beatmap.getId();
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Not reached for a cancelled task: AsyncTask calls onCancelled instead, even when
			// DownloadFile returned normally after noticing the cancel.
			downloadTaskList.remove(this);
			if (result > 0) {
				beatmap.setDownloadState(Const.FINISHED);
				Toast.makeText(
						DownloadService.this,
						beatmap.getId() + " "
								+ beatmap.getTitle() + " "
								+ getString(R.string.download_complete),
						Toast.LENGTH_SHORT).show();

				// fileName was set by DownloadFile from Content-Disposition; an existing file with
				// that name is replaced.
				File destFile = new File(downloadDir, fileName);
				if (destFile.exists()) {
					destFile.delete();
				}
				downloadFile.renameTo(destFile);

				BeatmapDatabase beatmapDatabase = new BeatmapDatabase();
				beatmapDatabase.openDatabase(DownloadService.this);
				beatmapDatabase.insertDownloadedBeatmap(beatmap.getId());
				// Unzipping runs when the unzip preference is on or the droid fix option was
				// chosen; the service hears the result through update.
				if(sharedPreferences.getBoolean("unzip", false) || beatmap.isFixBug()){
					UnZipper unZipper = new UnZipper(destFile, beatmap.isFixBug());
					unZipper.addObserver(DownloadService.this);
					unZipper.unzip();
				}
			} else {
				beatmap.setDownloadState(Const.FAILED);
				Toast.makeText(
						DownloadService.this,
						beatmap.getId() + " "
								+ beatmap.getTitle() + " "
								+ getString(R.string.download_failed),
						Toast.LENGTH_SHORT).show();

				// Without resume support the partial file is removed and the shown size reset;
				// with support it stays for a later Range request.
				if (!beatmap.isPauseResumeSupport()){
					beatmap.downloadSize = 0;
					if(downloadFile.exists()){
						downloadFile.delete();
					}
				}
			}
			Intent intent = new Intent(DownloadsActivity.ACTION_UPDATE_LIST);
			mLocalBroadcastManager.sendBroadcast(intent);

			// Frees a slot and starts the next queued task, if any.
			checkList();
		}

		@Override
		protected void onCancelled() {
			if (downloadTaskList.contains(this)) {
				downloadTaskList.remove(this);
			}
			if (queuedList.contains(this)) {
				queuedList.remove(this);
			}
			// The partial file is kept only when the beatmap is PAUSED and resumable; in any other
			// state, such as a cancel while DOWNLOADING, it is deleted.
			if (beatmap.getDownloadState() != Const.PAUSED
					|| !beatmap.isPauseResumeSupport()) {
				if (downloadFile != null && downloadFile.exists()) {
					downloadFile.delete();
				}
			}
			
			beatmap.isSwitchingState = false;

			checkList();
			super.onCancelled();
		}

		/**
		 * Performs one GET, appending to targetFile when resuming, and returns the bytes held in
		 * the file; any failure is thrown so doInBackground reports -1.
		 */
		public long DownloadFile(String sourceUrl, File targetFile)
				throws Exception {
			long downloadedSize = 0;
			int percent = 0;

			HttpURLConnection conn = null;
			InputStream input = null;
			FileOutputStream fos = null;
			String sess = PreferencesUtils.getString(DownloadService.this, "sess", "");
			String user_agent = PreferencesUtils.getString(DownloadService.this, "user_agent", "");
			try {
				URL url = new URL(sourceUrl);
				conn = (HttpURLConnection) url.openConnection();
				conn.setRequestMethod("GET");

				// Example: with video and skin options on and the fix off, the cookie carries the
				// URL-encoded form of {"bg":false,"video":true,"skin":true,"droid":false}.
				String dlopt = String.format(
						"{\"bg\":false,\"video\":%s,\"skin\":%s,\"droid\":%s}",
						beatmap.isClearVideoBG(), beatmap.isClearSkin(),
						beatmap.isFixBug());
				dlopt = URLEncoder.encode(dlopt, "UTF-8");
				// The session and user agent come from stored preferences and are sent empty when
				// unset.
				String cookieString = "obm_human=" + sess + ";DLOPT=" + dlopt + ";";
				conn.setRequestProperty("Cookie", cookieString);
				conn.setRequestProperty("User-Agent", user_agent);
				// Example: a 300000-byte .tmp file with resume on sends Range: bytes=300000- and
				// starts the count at 300000.
				if (targetFile.exists() && beatmap.isPauseResumeSupport()) {// 若文件存在
					downloadedSize = targetFile.length();
					conn.setRequestProperty("Range", "bytes="
							+ targetFile.length() + "-");
				}
				conn.setDoInput(true);
				// No body is sent: output on would turn this GET into a POST on Android.
				conn.setDoOutput(false);
				conn.setConnectTimeout(10000);
				conn.setReadTimeout(20000);
				int code = conn.getResponseCode();
				if (code == 404) {
					throw new Exception("fail!");
				} else if (code == 401) {
					// 验证失败
					BusProvider.getInstance().post(new AuthorizationFailEvent(sourceUrl));
					throw new Exception("fail!");
				}
				// A server that ignores Range answers 200 with the whole file, which then replaces the kept part.
				if (code == HttpURLConnection.HTTP_OK) {
					downloadedSize = 0;
				}
				// A chunked body has no length (-1): the total stays unknown (-1) and the row shows
				// "Downloading".
				int contentLength = conn.getContentLength();
				// Example: resuming at 300000 with a 206 reply of Content-Length 700000 gives
				// 1000000; a 200 reply of 1000000 resets the offset first, giving the same total.
				long fileSize = contentLength < 0 ? -1 : downloadedSize + contentLength;
				// A known length that adds up to zero means an empty body and counts as failure.
				if (contentLength >= 0 && fileSize <= 0) {
					throw new Exception("fail!");
				}
				
				beatmap.setTotalSize(fileSize);
				
				String contentDisposition = conn.getHeaderField("Content-Disposition");
				Pattern p = Pattern.compile("filename=\"(.+?)\"");
		        Matcher m = p.matcher(contentDisposition);//将要匹配的文本传递给matcher构造器
		        if(m.find()){
		        	// getName drops any directory part, so "maps/a.osz" gives "a.osz", keeping the
		        	// later rename inside downloadDir.
		        	fileName = new File(m.group(1)).getName();
		        	if (fileName.length() == 0 || fileName.equals(".")
		        			|| fileName.equals("..")) {
		        		throw new Exception("fail!");
		        	}
		        }else{
		        	throw new Exception("fail!");
		        }

				input = conn.getInputStream();
				
				// Append only when a kept part is being continued; otherwise the file is truncated
				// and rewritten from the start, which also happens after a 200 reply.
				if(downloadedSize > 0){
					fos = new FileOutputStream(targetFile, true); // 续传
				}else{
					fos = new FileOutputStream(targetFile); // 不续传
				}
				byte buffer[] = new byte[4096];

				int length = -1;
				boolean isFirst = true;
				// Cancellation is checked once per read of up to 4096 bytes.
				while ((length = input.read(buffer)) > 0) {
					if (isCancelled()) { // 写自己检测暂停的逻辑
						// Leaves the bytes written so far in the file; onCancelled decides whether
						// they stay.
						return downloadedSize;
					}
					fos.write(buffer, 0, length);
					downloadedSize += length;
					// Progress is sent on the first chunk and then whenever the whole percent
					// reaches the counter, which rises by one per broadcast: for 1000000 bytes the
					// next broadcasts come at 10000 bytes, then 20000, about one per percent.
					if (isFirst
							|| (int) (downloadedSize * 100 / fileSize) >= percent) {
						percent++;
						beatmap.downloadSize = downloadedSize;
						Intent intent = new Intent(DownloadsActivity.ACTION_DOWNLOAD_PROGRESS);
						// The activity locates the row by this index in beatmapList.
						intent.putExtra("position", beatmapList.indexOf(beatmap));
						mLocalBroadcastManager.sendBroadcast(intent);
						isFirst = false;
					}

				}
			} finally {
				// Runs on success, failure and early return alike.
				if (conn != null)
					conn.disconnect();
				if (input != null)
					input.close();
				if (fos != null)
					fos.close();
			}
			return downloadedSize;
		}
	}

	/**
	 * Starts at most one queued task per call, saves the list and leaves foreground mode when
	 * nothing is running or queued; the service itself keeps running until checkToStopSelf.
	 */
	public void checkList() {
		if (downloadTaskList.size() < 2 && queuedList.size() > 0) {
			DownloadTask downloadTask = queuedList.removeFirst();
			downloadTaskList.add(downloadTask);
			downloadTask.beatmap.setDownloadState(Const.DOWNLOADING);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				downloadTask.execute();
			}
			startForeground(10000, downloadNotification);
		}
		saveDownloadList();
		if (queuedList.size() == 0 && downloadTaskList.size() == 0) {
			stopForeground(true);
		}
	}

	private void checkToStopSelf() {
		if (queuedList.size() == 0 && downloadTaskList.size() == 0) {
			stopForeground(true);
			stopSelf();
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		if((Boolean)data){
			Toast.makeText(this, R.string.unzip_succeed, Toast.LENGTH_SHORT).show();
		}else{
			Toast.makeText(this, R.string.unzip_failed, Toast.LENGTH_SHORT).show();
		}
	}
}
