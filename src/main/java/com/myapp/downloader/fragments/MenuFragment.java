/*
 * Builds the app's side menu of settings and navigation rows and keeps its toggles in step with
 * the default SharedPreferences. onCreateView wires every row, toggle and item to this fragment as
 * listener. onResume loads the stored values into the widgets, and toggle changes are written back
 * in onCheckedChanged. A background image goes from a chooser to a gallery pick (request 20), then
 * a crop written to NORMAL_IMG_PATH (request 30), then the host's setBlurredBg(true). A scan task
 * rebuilds the downloaded-beatmaps table from folder names. Every host call casts getActivity() to
 * MainActivity, so the fragment only works inside that activity.
 */
package com.myapp.downloader.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.myapp.downloader.R;
import com.myapp.downloader.activity.DownloadsActivity;
import com.myapp.downloader.activity.MainActivity;
import com.myapp.downloader.activity.PerformanceRankingActivity;
import com.myapp.downloader.activity.SelectDownloadFolderActivity;
import com.myapp.downloader.activity.UserActivity;
import com.myapp.downloader.util.BeatmapDatabase;
import com.myapp.downloader.util.Utils;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MenuFragment extends Fragment implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    /**
     * These three names are appended as strings to getExternalFilesDir(null), so the leading slash
     * supplies the path separator. They are shared by the crop output and by the reset option that
     * deletes all three files.
     */
    public static final String BLURRED_IMG_PATH = "/blurred_image.jpg";
    public static final String BLURRED_ACTIONBAR_IMG_PATH = "/blurred_actionbar_image.jpg";
    public static final String NORMAL_IMG_PATH = "/normal_image.jpg";

    /**
     * The most recently started scan, kept so that onDestroy can cancel it if it is still running.
     */
    private AsyncTask task;
    private ToggleButton nonEnToggleButton;
    private ToggleButton fixBugToggleButton;
    private ToggleButton clearVideoToggleButton;
    private ToggleButton clearSkinToggleButton;
    private ToggleButton loopingToggleButton;
    private ToggleButton pauseResumeToggleButton;
    private ToggleButton unzipToggleButton;
    private ToggleButton fullSongToggleButton;
    private SharedPreferences sharedPreferences;
    private TextView currentDownloadPathTv;
    private TextView fixDroidBugTextView;
    private AlertDialog faqDialog;
    private AlertDialog licenseDialog;
    private View unzipLine;
    private View unzipContainer;
    private SeekBar previewBlurSeekBar;
    /**
     * This flag is read only in onCreateView, so setShowShadow takes effect only when it is called
     * before the view is created.
     */
    private boolean showShadow = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preferences are fetched once here, before any view exists, because onResume, the
        // toggle listener and the seek bar all read or write through this field.
        sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The layout is inflated without a parent, so no layout params from container are applied.
        View view = inflater.inflate(R.layout.menu, null);
        view.findViewById(R.id.selectFolder).setOnClickListener(this);
        if (showShadow) {
            view.findViewById(R.id.shadowImageView).setVisibility(
                    View.VISIBLE);
        }
        currentDownloadPathTv = (TextView) view
                .findViewById(R.id.currentDownloadPath);
        fixDroidBugTextView = (TextView) view
                .findViewById(R.id.fixDroidBugTextView);

        nonEnToggleButton = (ToggleButton) view
                .findViewById(R.id.nonEnToggleButton);
        nonEnToggleButton.setOnCheckedChangeListener(this);
        fixBugToggleButton = (ToggleButton) view
                .findViewById(R.id.fixDroidToggleButton);
        fixBugToggleButton.setOnCheckedChangeListener(this);
        clearVideoToggleButton = (ToggleButton) view
                .findViewById(R.id.clearVideoSbToggleButton);
        clearVideoToggleButton.setOnCheckedChangeListener(this);

        clearSkinToggleButton = (ToggleButton) view
                .findViewById(R.id.clearSkinToggleButton);
        clearSkinToggleButton.setOnCheckedChangeListener(this);
        loopingToggleButton = (ToggleButton) view
                .findViewById(R.id.loopingToggleButton);
        loopingToggleButton.setOnCheckedChangeListener(this);
        pauseResumeToggleButton = (ToggleButton) view
                .findViewById(R.id.pauseResumeToggleButton);
        pauseResumeToggleButton.setOnCheckedChangeListener(this);
        unzipToggleButton = (ToggleButton) view
                .findViewById(R.id.unzipToggleButton);
        unzipToggleButton.setOnCheckedChangeListener(this);
        fullSongToggleButton = (ToggleButton) view
                .findViewById(R.id.fullSongToggleButton);
        fullSongToggleButton.setOnCheckedChangeListener(this);

        view.findViewById(R.id.menu_popular).setOnClickListener(this);
        view.findViewById(R.id.menu_recently_added).setOnClickListener(
                this);
        view.findViewById(R.id.menu_about).setOnClickListener(this);
        view.findViewById(R.id.downloads_list).setOnClickListener(this);
        view.findViewById(R.id.scanFolder).setOnClickListener(this);
        view.findViewById(R.id.menu_user_page).setOnClickListener(this);
        // The feedback row may be absent from the layout, so it is null-checked. Every other
        // lookup here expects its view to exist.
        if (view.findViewById(R.id.menu_feedback) != null)
            view.findViewById(R.id.menu_feedback)
                    .setOnClickListener(this);
        view.findViewById(R.id.menu_performance_ranking)
                .setOnClickListener(this);
        view.findViewById(R.id.menu_clear_cache).setOnClickListener(this);
        view.findViewById(R.id.nonEnToggleView).setOnClickListener(this);
        view.findViewById(R.id.fixDroidToggleView)
                .setOnClickListener(this);
        view.findViewById(R.id.loopingToggleView).setOnClickListener(this);
        view.findViewById(R.id.clearVideoSbToggleView)
                .setOnClickListener(this);
        view.findViewById(R.id.clearSkinToggleView).setOnClickListener(
                this);
        view.findViewById(R.id.pauseResumeToggleView).setOnClickListener(
                this);
        view.findViewById(R.id.menu_clear_search_history)
                .setOnClickListener(
                        this);
        view.findViewById(R.id.fullSongToggleView).setOnClickListener(
                this);
        view.findViewById(R.id.menu_licenses).setOnClickListener(
                this);
        unzipContainer = view.findViewById(R.id.unzipToggleView);
        unzipContainer.setOnClickListener(this);
        unzipLine = view.findViewById(R.id.unzipLine);

        // The FAQ row and its dialog exist only when the locale's country is CN. Otherwise
        // faqDialog stays null, which is why onClick and onDestroy check it before use.
        if (getResources().getConfiguration().locale.getCountry().equals("CN")) {
            view.findViewById(R.id.menu_faq).setVisibility(View.VISIBLE);
            view.findViewById(R.id.menu_faq).setOnClickListener(this);
            view.findViewById(R.id.menu_faq_line).setVisibility(
                    View.VISIBLE);
            WebView webView = new WebView(getActivity());
            webView.loadUrl("file:///android_asset/faq.html");
            faqDialog = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.faq)
                    .setView(webView)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        // The licenses dialog is always built, so the menu_licenses click shows it without a null
        // check.
        WebView webView = new WebView(getActivity());
        webView.loadUrl("file:///android_asset/licenses.html");
        licenseDialog = new AlertDialog.Builder(getActivity())
                .setTitle("Notices for files:")
                .setView(webView)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        previewBlurSeekBar = (SeekBar) view
                .findViewById(R.id.preview_blur_seekBar);
        previewBlurSeekBar
                .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    // Only the end of a drag acts, so the blur is saved and applied once when the
                    // finger lifts rather than on every progress change.
                    @Override
                    public void onStopTrackingTouch(final SeekBar seekBar) {
                        // The raw progress is stored, which may be 0, but the radius sent to the
                        // host is clamped to at least 1. Example: dragging to 0 saves
                        // PreviewBlur=0 and calls setRadius(1). Dragging to 12 saves and sends 12.
                        int radius = seekBar.getProgress();
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putInt("PreviewBlur", seekBar.getProgress());
                        // commit writes synchronously, so the value is stored before the host
                        // rebuilds the blurred background.
                        editor.commit();
                        if (radius < 1)
                            radius = 1;
                        ((MainActivity) getActivity()).setRadius(radius);
                        ((MainActivity) getActivity()).setBlurredBg(true);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromUser) {
                    }
                });
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled picks and crops are ignored.
        if (resultCode == Activity.RESULT_OK) {
            String picturePath;
            // Code 20 turns the picked image into a crop request. Code 30 means the crop has
            // written NORMAL_IMG_PATH, so the host is told to use the blurred background.
            switch (requestCode) {
                // image picked from the gallery
                case 20:
                    Uri selectedImage = data.getData();
                    // The MediaStore DATA column is queried to turn the picked content uri into a
                    // file path.
                    String[] filePathColumn = { MediaStore.Images.Media.DATA };
                    Cursor cursor = getActivity().getContentResolver().query(
                            selectedImage, filePathColumn, null, null, null);
                    // The path stays null when the cursor is null or has no row, and the original
                    // uri is then cropped instead.
                    picturePath = null;
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                            picturePath = cursor.getString(columnIndex);
                        }
                        // The cursor is closed whether or not a row was read.
                        cursor.close();
                    }
                    // A provider that gives no file path gets its own uri cropped.
                    cropPicture(picturePath != null ? Uri.fromFile(new File(picturePath)) : selectedImage);
                    break;
                // cropped image written
                case 30:
                    ((MainActivity) getActivity()).setBlurredBg(true);
                    break;
            }
        }
    }

    /**
     * Asks the system crop activity to crop src to the host background's size. For a 1080x1920
     * background, the aspect is 1080:1920 and the output is 1080x1920. With return-data false and
     * an output uri, the JPEG is written to NORMAL_IMG_PATH in the app's external files directory
     * instead of coming back in the intent. The result arrives in onActivityResult as request 30.
     */
    public void cropPicture(Uri src) {
        int width = ((MainActivity) getActivity()).getBackgroundWidth();
        int height = ((MainActivity) getActivity()).getBackgroundHeight();
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(src, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", width);
        intent.putExtra("aspectY", height);
        intent.putExtra("scaleUpIfNeeded", true);
        intent.putExtra("return-data", false);
        intent.putExtra("outputX", width);
        intent.putExtra("outputY", height);
        intent.putExtra("output", Uri.fromFile(new File(getActivity()
                .getExternalFilesDir(null) + NORMAL_IMG_PATH)));
        intent.putExtra("outputFormat", "JPEG");
        startActivityForResult(intent, 30);
    }

    @Override
    public void onResume() {
        super.onResume();
        // With no stored path, the default is a Songs folder under external storage. The scan row
        // uses the same default.
        String downloadPath = sharedPreferences.getString("download_path",
                Environment.getExternalStorageDirectory() + File.separator
                        + "osu!droid/Songs");
        currentDownloadPathTv.setText(downloadPath);
        // setChecked calls onCheckedChanged only when the state actually changes, so restoring a
        // value can write it straight back and, for nonEnglish, call the host's setNonEnglish.
        // Defaults are true for nonEnglish and pauseResumeSupport and false for the other toggles.
        nonEnToggleButton.setChecked(sharedPreferences.getBoolean("nonEnglish",
                true));
        fixBugToggleButton.setChecked(sharedPreferences.getBoolean(
                "fixDroidBugs", false));
        // The unzip row is hidden here as well as in onCheckedChanged, because setChecked does not
        // fire the listener when the button already holds the stored state.
        if (fixBugToggleButton.isChecked()) {
            unzipContainer.setVisibility(View.GONE);
            unzipLine.setVisibility(View.GONE);
        } else {
            unzipContainer.setVisibility(View.VISIBLE);
            unzipLine.setVisibility(View.VISIBLE);
        }
        // The label is driven by the stored value and not the button, but the two agree after the
        // setChecked call above.
        fixDroidBugTextView
                .setText(sharedPreferences.getBoolean("fixDroidBugs", false) ? R.string.fix_bugs
                        : R.string.for_pc);
        clearVideoToggleButton.setChecked(sharedPreferences.getBoolean(
                "clearVideoSb", false));
        clearSkinToggleButton.setChecked(sharedPreferences.getBoolean(
                "clearSkin", false));
        loopingToggleButton.setChecked(sharedPreferences.getBoolean(
                "loopingPreview", false));
        pauseResumeToggleButton.setChecked(sharedPreferences.getBoolean(
                "pauseResumeSupport", true));
        // The default blur is 12. setProgress does not fire onStopTrackingTouch, so restoring the
        // bar does not reapply the blur on the host.
        previewBlurSeekBar
                .setProgress(sharedPreferences.getInt("PreviewBlur", 12));
        unzipToggleButton.setChecked(sharedPreferences.getBoolean("unzip",
                false));
        fullSongToggleButton.setChecked(sharedPreferences.getBoolean(
                "previewFullSong", false));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the id of the clicked view. Ids without a case fall through to default and
        // do nothing.
        switch (v.getId()) {

            case R.id.menu_popular:
                ((MainActivity) getActivity()).loadPopular();
                break;
            case R.id.menu_recently_added:
                ((MainActivity) getActivity()).loadRecentlyAdded();
                break;
            case R.id.downloads_list:
                Intent downloadList = new Intent(getActivity(),
                        DownloadsActivity.class);
                getActivity().startActivity(downloadList);
                break;
            case R.id.menu_user_page:
                Intent userIntent = new Intent(getActivity(),
                        UserActivity.class);
                startActivity(userIntent);
                break;
            case R.id.selectFolder:
                Intent intent = new Intent(getActivity(),
                        SelectDownloadFolderActivity.class);
                startActivity(intent);
                break;
            case R.id.scanFolder:
                // The stored folder gets "Songs" appended unless the path already contains that
                // text anywhere. Example: "/sdcard/maps" becomes "/sdcard/maps/Songs", while
                // "/sdcard/MySongsDir" is left unchanged because the check is a substring match.
                String path = sharedPreferences.getString("download_path",
                        Environment.getExternalStorageDirectory()
                                + File.separator + "osu!droid/Songs");
                if (!path.contains("Songs"))
                    path += File.separator + "Songs";
                File folder = new File(path);
                // A scan starts only for an existing directory. Otherwise a toast reports that the
                // folder does not exist.
                if (folder.exists() && folder.isDirectory()) {
                    task = new ScanSongsTask(folder).execute();
                } else {
                    Toast.makeText(getActivity(), R.string.folder_not_exists,
                            Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.menu_performance_ranking:
                // The ranking screen opens only when Utils.hasGingerbread() returns true.
                // Otherwise a not-supported toast is shown.
                if (Utils.hasGingerbread()) {
                    Intent rankingIntent = new Intent(getActivity(),
                            PerformanceRankingActivity.class);
                    startActivity(rankingIntent);
                } else {
                    Toast.makeText(getActivity(),
                            getString(R.string.does_not_support),
                            Toast.LENGTH_LONG).show();
                }
                break;
            // Row containers only toggle their button, so every preference write goes through
            // onCheckedChanged.
            case R.id.nonEnToggleView:
                nonEnToggleButton.toggle();
                break;
            case R.id.fixDroidToggleView:
                fixBugToggleButton.toggle();
                break;
            case R.id.loopingToggleView:
                loopingToggleButton.toggle();
                break;
            case R.id.clearVideoSbToggleView:
                clearVideoToggleButton.toggle();
                break;
            case R.id.clearSkinToggleView:
                clearSkinToggleButton.toggle();
                break;
            case R.id.pauseResumeToggleView:
                pauseResumeToggleButton.toggle();
                break;
            case R.id.menu_clear_search_history:
                ((MainActivity) getActivity()).clearSearchHistory();
                break;
            case R.id.menu_clear_cache:
                ((MainActivity) getActivity()).clearCache();
                break;
            case R.id.unzipToggleView:
                unzipToggleButton.toggle();
                break;
            case R.id.fullSongToggleView:
                fullSongToggleButton.toggle();
                break;
            // faqDialog is null outside the CN locale, so a click on this row does nothing then.
            case R.id.menu_faq:
                if (faqDialog != null) {
                    faqDialog.show();
                }
                break;
            case R.id.menu_licenses:
                licenseDialog.show();
                break;
            case R.id.menu_feedback:
                // Builds a two-way chooser from R.array.set_background. Index 0 opens the gallery
                // with request 20. Index 1 removes the stored background images and tells the host
                // to drop the blurred background. Any other index only dismisses the dialog.
                AlertDialog dialogChooser = new AlertDialog.Builder(
                        getActivity()).setItems(R.array.set_background,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                switch (which) {
                                    case 0:
                                        Intent intent = new Intent(
                                                Intent.ACTION_PICK,
                                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                        startActivityForResult(intent, 20);
                                        break;
                                    case 1:

                                        // File.delete returns false for a missing file and the
                                        // result is ignored, so resetting works even when no image
                                        // was ever set.
                                        new File(getActivity().getExternalFilesDir(
                                                null)
                                                + BLURRED_IMG_PATH).delete();
                                        new File(getActivity().getExternalFilesDir(
                                                null)
                                                + BLURRED_ACTIONBAR_IMG_PATH)
                                                .delete();
                                        new File(getActivity().getExternalFilesDir(
                                                null)
                                                + NORMAL_IMG_PATH).delete();
                                        ((MainActivity) getActivity())
                                                .setBlurredBg(false);
                                        break;
                                }
                                dialog.dismiss();
                            }

                        }).create();
                dialogChooser.setCanceledOnTouchOutside(true);
                dialogChooser.show();
                break;
            case R.id.menu_about:
                // version stays empty if the package lookup fails, and the message is then shown
                // without a version line.
                String version = "";
                try {
                    PackageInfo pInfo = getActivity().getPackageManager()
                            .getPackageInfo(getActivity().getPackageName(), 0);
                    version = "\n" + getActivity().getText(R.string.version)
                            + pInfo.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                String msg = getActivity().getText(R.string.about_message)
                        + version;
                // Linkify marks web URLs in the message as spans. The movement method set on the
                // dialog's message view after show() makes those links clickable.
                final SpannableString s = new SpannableString(msg);
                Linkify.addLinks(s, Linkify.WEB_URLS);
                AlertDialog dialog = new AlertDialog.Builder(getActivity())
                        .setCancelable(true)
                        .setTitle(R.string.about)
                        .setMessage(s)
                        .setPositiveButton(R.string.ok, null).show();
                // show() has already created the dialog's views, which is why findViewById on
                // android.R.id.message can be reached right after it.
                dialog.setCanceledOnTouchOutside(true);
                ((TextView) dialog.findViewById(android.R.id.message))
                        .setMovementMethod(LinkMovementMethod.getInstance());
                break;
            default:
                break;
        }
    }

    /**
     * Each toggle writes its own preference key. One editor is created per change and committed
     * even when the id matches no case.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        switch (buttonView.getId()) {
            case R.id.nonEnToggleButton:
                editor.putBoolean("nonEnglish", isChecked);
                ((MainActivity) getActivity()).setNonEnglish(isChecked);
                break;
            // fixDroidBugs also swaps the label between fix_bugs and for_pc and hides the unzip
            // row while it is on, matching what onResume does.
            case R.id.fixDroidToggleButton:
                editor.putBoolean("fixDroidBugs", isChecked);
                fixDroidBugTextView.setText(isChecked ? R.string.fix_bugs
                        : R.string.for_pc);
                if (isChecked) {
                    unzipContainer.setVisibility(View.GONE);
                    unzipLine.setVisibility(View.GONE);
                } else {
                    unzipContainer.setVisibility(View.VISIBLE);
                    unzipLine.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.loopingToggleButton:
                editor.putBoolean("loopingPreview", isChecked);
                break;
            case R.id.clearVideoSbToggleButton:
                editor.putBoolean("clearVideoSb", isChecked);
                break;
            case R.id.clearSkinToggleButton:
                editor.putBoolean("clearSkin", isChecked);
                break;
            case R.id.pauseResumeToggleButton:
                editor.putBoolean("pauseResumeSupport", isChecked);
                break;
            case R.id.unzipToggleButton:
                editor.putBoolean("unzip", isChecked);
                break;
            case R.id.fullSongToggleButton:
                editor.putBoolean("previewFullSong", isChecked);
                break;

            default:
                break;
        }
        // commit runs synchronously on the main thread, so the value is stored by the time this
        // returns.
        editor.commit();
    }

    @Override
    public void onDestroy() {
        // A scan that has not finished is cancelled with interruption allowed. Both dialogs are
        // dismissed before super so that no window stays attached to the activity being destroyed.
        if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
            task.cancel(true);
        }
        if (faqDialog != null) {
            faqDialog.dismiss();
        }
        if (licenseDialog != null) {
            licenseDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Must be called before onCreateView to affect the shadow image.
     */
    public void setShowShadow(boolean showShadow) {
        this.showShadow = showShadow;
    }

    /**
     * Scans the download folder for beatmap folders and records their numeric ids in the database.
     * doInBackground returns "1" on success and null when the folder listing fails, and
     * onPostExecute shows the matching toast.
     */
    class ScanSongsTask extends AsyncTask<String, Integer, String> {

        private File folder;
        private File[] beatmapFolders;
        private Pattern pattern;
        private ProgressDialog progressDialog;
        /**
         * sum counts the ids inserted. It is written in the background and read in onPostExecute,
         * which runs after doInBackground returns.
         */
        private int sum = 0;

        ScanSongsTask(File folder) {
            this.folder = folder;
            // The pattern matches a run of digits, a space, and at least one more character.
            // Example: "12345 Artist - Title" matches with group 1 "12345", while "12345" alone or
            // "abc 12" does not.
            pattern = Pattern.compile("(\\d+) .+");
        }

        @Override
        protected void onPreExecute() {
            // The dialog is created and shown on the UI thread before the background work starts.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle("Scanning...");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setIndeterminate(false);
            progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            progressDialog.setProgress(values[0]);
        }

        @Override
        protected String doInBackground(String... params) {
            // The filter keeps only directories whose whole name matches the pattern, so plain
            // files and other folders are skipped.
            beatmapFolders = folder.listFiles(new FileFilter() {

                @Override
                public boolean accept(File pathname) {
                    Matcher matcher = pattern.matcher(pathname.getName());
                    return pathname.isDirectory() && matcher.matches();
                }
            });
            // listFiles returns null when the folder cannot be listed. That leads to the
            // scan_failed toast, and the table is then left untouched. An empty array still clears
            // the table and reports a count of zero.
            if (beatmapFolders != null) {
                progressDialog.setMax(beatmapFolders.length);
                BeatmapDatabase database = new BeatmapDatabase();
                database.openDatabase(getActivity());
                // The table is cleared before inserting, so afterwards it holds only the ids found
                // in this scan.
                database.clearDownloadedBeatmapsTable();
                for (int i = 0; i < beatmapFolders.length; i++) {
                    Matcher matcher = pattern
                            .matcher(beatmapFolders[i].getName());
                    // find() reruns the match on a name the filter already accepted, and group(1)
                    // is the leading digit run.
                    if (matcher.find()) {
                        String id = matcher.group(1);
                        if (TextUtils.isDigitsOnly(id)) {
                            database.insertDownloadedBeatmap(Integer
                                    .parseInt(id));
                            sum++;
                        }
                    }
                    // Progress advances for every folder, inserted or not, so the bar reaches the
                    // max set above.
                    publishProgress(i + 1);
                }
                // Any non-null result means success to onPostExecute. The string's value itself is
                // not read.
                return "1";
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            progressDialog.dismiss();
            if (result != null) {
                // The plural form is chosen by sum, and sum also fills the count placeholder.
                // Example: 1 gives the singular form, and 5 gives the plural form with 5.
                Toast.makeText(
                        getActivity(),
                        getResources().getQuantityString(R.plurals.scan_complete,
                                sum, sum), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getActivity(), R.string.scan_failed,
                        Toast.LENGTH_LONG).show();
            }
        }
    }

}
