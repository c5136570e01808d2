/*
 * Checks what the application's onCreate sets up in the main process (the SDK class named in
 * meta-data, the shared preferences and the SDK's place in SDKLifeMgr), and that a second onCreate
 * in another process sets up none of it.
 */
package com.lorretec.ddxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import com.lorretec.ddxy.sdk.SDKBase;
import com.lorretec.ddxy.sdk.SDKCommon;
import com.lorretec.ddxy.sdk.SDKLifeMgr;
import com.lorretec.ddxy.sdk.SDKTTLog;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

public class MainApplicationTest extends ShellTestBase {

    @Test
    public void mainProcessReadsConfigAndRegistersSdk() {
        assertEquals("com.lorretec.ddxy.sdk.SDKTTLog", AppConfig.getMetaData().getString("sdk_impl"));
        assertTrue(SDKBase.getInstance() instanceof SDKTTLog);
        assertSame(app.getSharedPreferences("GAME_PREF", 0), SDKCommon.getSharedPref());
        SDKLifeMgr.getInstance().onPause();
        // onPause reaching AppLog shows that the SDK is registered with SDKLifeMgr.
        assertEquals(Collections.singletonList("onPause"), logs("AppLog"));
    }

    @Test
    public void otherProcessSkipsSetup() {
        // The only process listed for this pid is the package name plus :remote, so this is not
        // the main process.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(
                new ActivityManager.RunningAppProcessInfo(app.getPackageName() + ":remote", Process.myPid(), null)));
        // These three lines undo what the first onCreate set, so anything found afterwards comes
        // from the second onCreate.
        ReflectionHelpers.setField(app, "_isMainProcess", null);
        ReflectionHelpers.setStaticField(SDKLifeMgr.class, "_instance", null);
        AppConfig.init(null);
        app.onCreate();
        assertNull(AppConfig.getMetaData());
        SDKLifeMgr.getInstance().onPause();
        assertTrue(logs("AppLog").isEmpty());
    }
}
