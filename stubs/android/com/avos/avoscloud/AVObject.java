// Stand-in for the LeanCloud SDK's AVObject: fetches one object over the REST API, GET
// <server>/1.1/classes/<class>/<id> with the X-LC-Id/X-LC-Key headers, where <server> is the
// "avoscloud.server" system property (default https://api.leancloud.cn).
package com.avos.avoscloud;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

public class AVObject {

    private final String className;
    private final String objectId;
    private JSONObject data = new JSONObject();

    private AVObject(String className, String objectId) {
        this.className = className;
        this.objectId = objectId;
    }

    public static AVObject createWithoutData(String className, String objectId) {
        return new AVObject(className, objectId);
    }

    // Fetches on a new thread; the callback gets (this, null), or (null, error) for a non-200
    // answer (HTTP status and message), a failed connection (100) or a body that isn't JSON (107).
    public void fetchInBackground(final GetCallback<AVObject> callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                AVException error = null;
                try {
                    String server = System.getProperty("avoscloud.server", "https://api.leancloud.cn");
                    HttpURLConnection conn = (HttpURLConnection) new URL(
                            server + "/1.1/classes/" + className + "/" + objectId).openConnection();
                    conn.setRequestProperty("X-LC-Id", AVOSCloud.appId);
                    conn.setRequestProperty("X-LC-Key", AVOSCloud.appKey);
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        error = new AVException(conn.getResponseCode(), conn.getResponseMessage());
                    } else {
                        data = new JSONObject(new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A").next());
                    }
                    conn.disconnect();
                } catch (Exception e) {
                    error = new AVException(e instanceof IOException ? 100 : 107, e.toString());
                }
                final AVException failure = error;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.done(failure == null ? AVObject.this : null, failure);
                    }
                });
            }
        }).start();
    }

    public int getInt(String key) {
        return data.optInt(key);
    }

    public String getString(String key) {
        return data.optString(key, null);
    }

    public long getLong(String key) {
        return data.optLong(key);
    }
}
