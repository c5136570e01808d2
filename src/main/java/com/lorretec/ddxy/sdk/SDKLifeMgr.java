/*
 * Fans each lifecycle, permission and game-event callback out to the listeners registered with it,
 * so callers deal with one ISDKLife object instead of many. A single lazily created instance owns
 * the listener list. register and unregister edit that list. Every callback walks it in
 * registration order and calls each listener's method of the same name with the same arguments.
 */
package com.lorretec.ddxy.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 生命周期管理者
 * <p>
 */

public class SDKLifeMgr implements ISDKLife{
    /**
     * Created on the first getInstance call and reused after that; the private constructor leaves
     * getInstance as the only way to obtain it.
     */
    private static SDKLifeMgr _instance;

    public static SDKLifeMgr getInstance() {
        if (_instance == null) {
            _instance = new SDKLifeMgr();
        }
        return _instance;
    }

    /**
     * Listeners are called in the order they were registered. Duplicates are allowed, so a
     * listener registered twice is called twice per callback.
     */
    private List<ISDKLife> mList;

    private SDKLifeMgr() {
        mList = new ArrayList<>();
    }

    public void register(ISDKLife life) {
        // A null argument is ignored, so the loops below never call a method on null.
        if (null != life) mList.add(life);
    }

    public void unregister(ISDKLife life) {
        // List.remove takes out only the first matching entry, so one call undoes one registration
        // of a listener that was registered more than once.
        if (null != life) mList.remove(life);
    }

    @Override
    public void onAppCreate(Application application) {
        for (ISDKLife life : mList) {
            life.onAppCreate(application);
        }
    }

    @Override
    public void onAppTerminate() {
        for (ISDKLife life : mList) {
            life.onAppTerminate();
        }
    }

    @Override
    public void onCreateBase(Activity activity) {
        for (ISDKLife life : mList) {
            life.onCreateBase(activity);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        for (ISDKLife life : mList) {
            life.onCreate(bundle);
        }
    }

    @Override
    public void onDestroy() {
        for (ISDKLife life : mList) {
            life.onDestroy();
        }
    }

    @Override
    public void onPause() {
        for (ISDKLife life : mList) {
            life.onPause();
        }
    }

    @Override
    public void onResume() {
        for (ISDKLife life : mList) {
            life.onResume();
        }
    }

    @Override
    public void onStart() {
        for (ISDKLife life : mList) {
            life.onStart();
        }
    }

    @Override
    public void onStop() {
        for (ISDKLife life : mList) {
            life.onStop();
        }
    }

    @Override
    public void onRestart() {
        for (ISDKLife life : mList) {
            life.onRestart();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (ISDKLife life : mList) {
            life.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        for (ISDKLife life : mList) {
            life.onNewIntent(intent);
        }
    }

    @Override
    public void onPermissionReqFinish() {
        for (ISDKLife life : mList) {
            life.onPermissionReqFinish();
        }
    }

    @Override
    public void onGameEvent(String eventName, JSONObject eventData) {
        // Each listener receives the same eventData object, so a change one listener makes to it
        // is visible to the listeners called after it.
        for (ISDKLife life : mList) {
            life.onGameEvent(eventName, eventData);
        }

    }
}
