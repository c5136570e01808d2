/*
 * Shared base for SDK implementations. It keeps the main activity passed to onCreateBase and
 * forwards JavaScript messages and exit requests to it, which requires that activity to be a
 * MainActivity. It also holds process-wide SharedPreferences set at app start, merges permission
 * lists, and logs game events by default.
 */
package com.lorretec.ddxy.sdk;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.lorretec.ddxy.MainActivity;
import com.lorretec.ddxy.Promise;

@SuppressWarnings("all")
public abstract class SDKCommon implements ISDKLife {

    public final static String EVENT_LOGIN_SERVER = "EVENT_LOGIN_SERVER";//登录到服务器
    public final static String EVENT_REGIST = "EVENT_REGIST";//注册
    public final static String EVENT_CREATE_ROLE = "EVENT_CREATE_ROLE";//创建角色
    public final static String EVENT_PAY = "EVENT_PAY";//充值
    public final static String EVENT_LEVEL_UP = "EVENT_LEVEL_UP";//等级提升

    private final static String TAG = "SDKCommon";

    protected Activity mActivity;

    private static SharedPreferences sSharedPreferences;

    public void sendToJS(String method, JSONObject params) {
        // Before onCreateBase the call is only logged; after it, an activity that is not a
        // MainActivity fails the cast.
        if (mActivity != null)
            ((MainActivity)mActivity).sendToJS(method, params);
        else
            Log.e(TAG, "sendToJS function failed because mActivity is null");
    }

    @Override
    public final void onCreateBase(Activity mainActivity) {
        mActivity = mainActivity;
    }

    public Promise onAskExit(){
        // Default answer of false as a resolved promise, which subclasses can override.
        return Promise.Resolve(false);
    }
    public void doExit() {
        if (mActivity != null) {
            ((MainActivity)mActivity).doExit();
        } else
            Log.e(TAG, " doExit failed because mActivity is null");
    }

    public String[] necessaryPermissions() {
        return new String[0];
    }
    public String[] optionalPermissions() {
        return new String[0];
    }

    protected static String[] mergePermissions(String[] permission1, String[] permission2) {
        // Concatenates in order and keeps duplicates: for example, {a} and {b, c} give {a, b, c}.
        // A null array throws.
        String[] result = new String[permission1.length + permission2.length];
        int index = 0;
        for (String s : permission1) {
            result[index] = s;
            ++index;
        }
        for (String s : permission2) {
            result[index] = s;
            ++index;
        }
        return result;
    }

    public void onGameEvent(String eventName, JSONObject eventData) {
        Log.d(TAG, "onGameEvent:" + eventName);
        // A null eventData throws here.
        Log.d(TAG, eventData.toString());
    }

    public void onPermissionReqFinish() {

    }

    public static void initSharedPreferences(SharedPreferences pref) {
        // Static, so every SDK instance shares the preferences that MainApplication stores under
        // GAME_PREF.
        sSharedPreferences = pref;
    }

    public static SharedPreferences getSharedPref() {
        return sSharedPreferences;
    }
}
