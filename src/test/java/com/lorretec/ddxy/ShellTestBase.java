/*
 * Base class for the shell tests: each test gets a device with OpenGL ES 2.0, starts MainActivity
 * when it chooses, and talks to the game page through the Egret player. Page calls go in through
 * callFromPage, and what the shell sends back is read from the player's log lines of the form to
 * page, name, message. Commands travel as __callNative__ messages with rising ids, and replies
 * come back on __nativeCallback__ with the same id. Statics are reset after each test.
 */
package com.lorretec.ddxy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lorretec.ddxy.sdk.SDKLifeMgr;
import com.lorretec.ddxy.sdk.WeiXinSDK;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as Android does, plays the game page's part on the Egret stand-in, and stands in
 * the WeChat app, which this machine lacks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShellTestBase.ShadowWXApiImplComm.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class ShellTestBase {
    static final String WECHAT = "com.tencent.mm";

    /**
     * WeChat's signature check, passed by the package that installWeChat puts in place.
     */
    @Implements(className = "com.tencent.mm.opensdk.openapi.WXApiImplComm")
    public static class ShadowWXApiImplComm {
        @Implementation
        protected static boolean validateAppSignature(Context context, Signature[] signatures, boolean check) {
            // Any non-null signature array passes; the bytes are not compared.
            return signatures != null;
        }
    }

    protected Application app;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected EgretNativeAndroid player;
    /**
     * The id of the last command sent, so the first send in a test uses 1.
     */
    private int lastId = 0;

    @Before
    public void deviceWithGlEs2() {
        app = RuntimeEnvironment.getApplication();
        ConfigurationInfo gles = new ConfigurationInfo();
        gles.reqGlEsVersion = 0x20000;
        // Set before any test body runs, so a test can still override it before start.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gles);
    }

    /**
     * SDKLifeMgr and WeiXinSDK keep statics that live on between tests in one sandbox.
     */
    @After
    public void resetStatics() {
        ReflectionHelpers.setStaticField(SDKLifeMgr.class, "_instance", null);
        ReflectionHelpers.setStaticField(WeiXinSDK.class, "m_bSafeLogin", false);
    }

    protected void start() {
        // setup runs create, start, post-create and resume, and makes the window visible.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Reads the activity's private player field by reflection.
        player = ReflectionHelpers.getField(activity, "nativeAndroid");
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void page(String name, String message) {
        player.callFromPage(name, message);
        // Runs what the call posted to the main looper, so its answers are logged before the test
        // reads them.
        idle();
    }

    /**
     * Sends a command on __callNative__ and returns its id.
     */
    protected int send(String cmd, String params) {
        // params is spliced in as raw JSON text, so callers pass literals such as {} or null; for
        // example, the first send of getAppInfo with null gives
        // {"id":1,"cmd":"getAppInfo","params":null}.
        page("__callNative__", "{\"id\":" + ++lastId + ",\"cmd\":\"" + cmd + "\",\"params\":" + params + "}");
        return lastId;
    }

    /**
     * The params of the reply that the page got for id; the reply must have come.
     */
    protected JSONObject reply(int id) {
        for (String message : toPage("__nativeCallback__")) {
            JSONObject reply = JSON.parseObject(message);
            if (reply.getIntValue("id") == id) {
                // The first reply with this id wins; a reply without params gives null, which
                // tests check with assertNull.
                return reply.getJSONObject("params");
            }
        }
        // Also reached while a reply is still to come, so callers that wait on a worker thread
        // poll replied first.
        throw new AssertionError("no reply for " + id);
    }

    protected boolean replied(int id) {
        return toPage("__nativeCallback__").stream().anyMatch(m -> JSON.parseObject(m).getIntValue("id") == id);
    }

    protected JSONObject call(String cmd, String params) {
        return reply(send(cmd, params));
    }

    /**
     * The messages that the shell sent to the page under name.
     */
    protected static List<String> toPage(String name) {
        List<String> messages = new ArrayList<>();
        for (String line : logs("EgretNativeAndroid")) {
            // The space after name keeps one name from matching another name that starts with it.
            if (line.startsWith("to page " + name + " ")) {
                messages.add(line.substring(("to page " + name + " ").length()));
            }
        }
        return messages;
    }

    protected static List<String> logs(String tag) {
        List<String> lines = new ArrayList<>();
        // Collects only the message text, in log order; the list is new on each call, so callers
        // may change it.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            lines.add(item.msg);
        }
        return lines;
    }

    protected void installWeChat(int openSdkVersion) {
        PackageInfo info = new PackageInfo();
        info.packageName = WECHAT;
        info.signatures = new Signature[] {new Signature("0123")};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = WECHAT;
        info.applicationInfo.metaData = new Bundle();
        // The version a test passes is stored as WeChat's OPEN_SDK_VERSION meta-data, next to a
        // pay entry class name.
        info.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", openSdkVersion);
        info.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "PayEntry");
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * Sends a message (a request or an answer in its bundle form) as WeChat does, with the SDK's
     * own MMessageActV2 from a context of WeChat's package, and starts the entry activity with it.
     */
    protected <T extends Activity> T fromWeChat(Bundle message, Class<T> entry) {
        // WX_TOKEN_VALUE_MSG marks the bundle as a message for the receiving entry activity.
        message.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = entry.getName();
        args.bundle = message;
        // A wrapper that reports WeChat's package name, so the message appears to come from
        // WeChat.
        MMessageActV2.send(new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return WECHAT;
            }
        }, args);
        // send starts the entry activity; its intent is taken from the started activities, and the
        // activity is built with it.
        T activity = Robolectric.buildActivity(entry, shadowOf(app).getNextStartedActivity()).setup().get();
        idle();
        return activity;
    }
}
