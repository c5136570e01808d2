/*
 * Stand-in for the AppLog tracker (com.ss.android.common.applog), an ad-tracking service that is
 * not served. It sends nothing: it logs what it is given under the tag AppLog.
 */
package com.ss.android.common.applog;

import android.content.Context;
import android.util.Log;

public class TeaAgent {
    static final String TAG = "AppLog";

    public static void init(TeaConfig config) {
        Log.i(TAG, "init " + config);
    }

    public static void onResume(Context context) {
        Log.i(TAG, "onResume");
    }

    public static void onPause(Context context) {
        Log.i(TAG, "onPause");
    }

    public static void setUserUniqueID(String id) {
        Log.i(TAG, "userUniqueID " + id);
    }
}
