package com.myapp.downloader.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.actionbarsherlock.app.ActionBar;
import com.myapp.downloader.fragments.MenuFragment;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class Utils {

    /**
     * URL-encodes a query value as UTF-8, e.g. "a b" gives "a+b".
     */
    public static String encodeString(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The installed versionCode of this app, or 0 if the package lookup fails.
     */
    @SuppressWarnings("deprecation")
    public static int getAppVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static boolean hasGingerbread() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }

    /**
     * Uses the blurred action bar image that MainActivity stores, when there is one, as the bar's
     * background.
     */
    public static void setBackground(Activity activity, ActionBar actionBar) {
        File file = new File(activity.getExternalFilesDir(null) + MenuFragment.BLURRED_ACTIONBAR_IMG_PATH);
        if (file.exists()) {
            actionBar.setBackgroundDrawable(ImageDispose.bitmapToDrawable(activity.getResources(),
                    BitmapFactory.decodeFile(file.getPath())));
        }
    }

    /**
     * Suffix of the avatar URLs ("<user id>_<suffix>.png"): the start of the current day in
     * seconds, so an avatar is fetched again at most once a day and cached in between.
     */
    public static long avatarTimestamp() {
        return System.currentTimeMillis() / 86400000L * 86400L;
    }

    /**
     * The value of the static int field called name in c (such as R.drawable.class), or -1 when
     * there is no such field.
     */
    public static int getResId(String name, Class<?> c) {
        try {
            return c.getField(name).getInt(null);
        } catch (Exception e) {
            return -1;
        }
    }
}
