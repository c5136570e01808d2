/*
 * Stand-in for the AppLog tracker's game events (com.ss.android.common.lib), an ad-tracking
 * service that is not served. It sends nothing: it logs each event with its values under the tag
 * AppLog.
 */
package com.ss.android.common.lib;

import android.util.Log;

public class EventUtils {
    private static final String TAG = "AppLog";

    public static void setRegister(String method, boolean isSuccess) {
        Log.i(TAG, "register method=" + method + " success=" + isSuccess);
    }

    public static void setLogin(String method, boolean isSuccess) {
        Log.i(TAG, "login method=" + method + " success=" + isSuccess);
    }

    public static void setUpdateLevel(int level) {
        Log.i(TAG, "update_level level=" + level);
    }

    public static void setPurchase(String contentType, String contentName, String contentId, int contentNumber,
                                   String paymentChannel, String currency, boolean isSuccess, int currencyAmount) {
        Log.i(TAG, "purchase type=" + contentType + " name=" + contentName + " id=" + contentId
                + " number=" + contentNumber + " channel=" + paymentChannel + " currency=" + currency
                + " success=" + isSuccess + " amount=" + currencyAmount);
    }
}
