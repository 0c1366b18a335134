/*
 * Initializes the cloud backend SDK with its app id and key when the application process starts.
 */
package com.myapp.downloader;

import android.app.Application;

import com.avos.avoscloud.AVOSCloud;

public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        AVOSCloud.initialize(this,
                "YOUR_APP_ID",
                "YOUR_APP_KEY"
        );
    }

}
