/*
 * Lifecycle contract the SDK layer implements. It covers activity and application callbacks,
 * onCreateBase to receive the main activity, game event reports, and a signal that permission
 * requests have finished.
 */
package com.lorretec.ddxy.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.alibaba.fastjson.JSONObject;

public interface ISDKLife {
    void onCreate(Bundle savedInstanceState);
    void onStart();
    void onResume();
    void onPause();
    void onStop();
    void onDestroy();
    void onRestart();
    void onNewIntent(Intent intent);
    void onActivityResult(int requestCode, int resultCode, Intent data);
    void onAppCreate(Application application);
    void onAppTerminate();
    void onCreateBase(Activity mainActivity);
    void onGameEvent(String eventName, JSONObject eventData);
    void onPermissionReqFinish();
}
