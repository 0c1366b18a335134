// Stand-in for Umeng analytics' MobclickAgent: the calls the app makes, each doing nothing
// (no analytics are collected or sent).
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void onEvent(Context context, String eventId) {
    }
}
