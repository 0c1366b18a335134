/*
 * Lets the user pick a folder in a FileBrowser widget and stores it as the "download_path"
 * preference. The widget reports directory taps to onDirItemClick, which updates path. The
 * set-path button writes the current path and closes the screen, while cancel closes it without
 * writing.
 */
package com.myapp.downloader.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

import com.myapp.downloader.R;
import com.myapp.downloader.widget.FileBrowser;
import com.myapp.downloader.widget.OnFileBrowserListener;

public class SelectDownloadFolderActivity extends Activity implements OnFileBrowserListener, View.OnClickListener {

	/**
	 * Starts at the external storage root, so pressing set before tapping any folder saves that
	 * root.
	 */
	private String path=Environment.getExternalStorageDirectory().getPath();
	
	@Override
	public void onFileItemClick(String filename) {
		// File taps only change the title; they leave the saved path untouched.
		setTitle(filename);
	}

	@Override
	public void onDirItemClick(String path) {
		this.path=path;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_download_folder);

		FileBrowser fileBrowser = (FileBrowser) findViewById(R.id.filebrowser);
		fileBrowser.setOnFileBrowserListener(this);

		Button setPathButton = (Button) findViewById(R.id.setPathButton);
		setPathButton.setOnClickListener(this);
		
		Button cancelButton=(Button)findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.cancelButton:
			finish();
			break;
		case R.id.setPathButton:
			SharedPreferences sharedPreferences=PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString("download_path", path);
			// commit writes synchronously, so the value is stored before finish closes the screen.
			editor.commit();
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
