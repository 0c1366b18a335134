// Stand-in for the LeanCloud SDK's AVOSCloud: keeps the app id and key that AVObject sends.
package com.avos.avoscloud;

import android.content.Context;

public class AVOSCloud {

    static String appId;
    static String appKey;

    public static void initialize(Context context, String applicationId, String clientKey) {
        appId = applicationId;
        appKey = clientKey;
    }
}
