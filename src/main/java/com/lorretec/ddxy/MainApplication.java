/*
 * Initializes the app once per Android process, but only acts in the main process, found by
 * matching this pid in the running process list. In the main process it loads manifest meta-data
 * into AppConfig, stores the shared preferences for the SDK layer, registers the SDK singleton
 * with the lifecycle manager, and forwards app create and terminate to it.
 */
package com.lorretec.ddxy;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.lorretec.ddxy.sdk.SDKBase;
import com.lorretec.ddxy.sdk.SDKCommon;
import com.lorretec.ddxy.sdk.SDKLifeMgr;

import java.util.List;

public class MainApplication extends Application {

    /**
     * Null until first checked, then caches the answer so the process list is queried only once.
     */
    private Boolean _isMainProcess = null;

    @Override
    public void onCreate() {
        super.onCreate();
        if (!isMainProcess()) {
            // 非主进程不做初始化
            return;
        }

        ApplicationInfo applicationInfo;
        Bundle metaData;
        try {
            applicationInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            metaData = applicationInfo.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // Falls back to an empty bundle so AppConfig.init is still called when the package
            // lookup fails.
            metaData = new Bundle();
        }
        AppConfig.init(metaData);

        SDKCommon.initSharedPreferences(getSharedPreferences("GAME_PREF",0));
        // AppConfig must be initialized first, because SDKBase's static initializer reads the
        // implementation class name from AppConfig meta-data when SDKBase is first used here.
        SDKLifeMgr.getInstance().register(SDKBase.getInstance());

        SDKLifeMgr.getInstance().onAppCreate(this);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        if (!isMainProcess()) {
            // 非主进程不做处理
            return;
        }

        SDKLifeMgr.getInstance().onAppTerminate();
    }

    protected boolean isMainProcess(){
        if(_isMainProcess == null){
            _initIsMainProcess();
        }
        return _isMainProcess;
    }
    private void _initIsMainProcess(){
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();
        if (runningApps == null) {
            _isMainProcess = false;
            return;
        }

        for (ActivityManager.RunningAppProcessInfo procInfo : runningApps) {
            if (procInfo.pid == android.os.Process.myPid()) {
                _isMainProcess = procInfo.processName.equals(getPackageName());
                return;
            }
        }

        _isMainProcess = false;
    }

}
