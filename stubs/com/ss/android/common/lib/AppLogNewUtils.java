/*
 * Stand-in for the AppLog tracker's custom events (com.ss.android.common.lib), an ad-tracking
 * service that is not served. It sends nothing: it logs each event with its values under the tag
 * AppLog.
 */
package com.ss.android.common.lib;

import android.util.Log;

import org.json.JSONObject;

public class AppLogNewUtils {
    private static final String TAG = "AppLog";

    public static void onEventV3(String event, JSONObject params) {
        Log.i(TAG, event + " " + params);
    }
}
