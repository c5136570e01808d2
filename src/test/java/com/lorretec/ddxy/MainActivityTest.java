/*
 * Drives MainActivity through Robolectric and checks what it shows, what it sends to the page and
 * what reaches SDKLifeMgr and the SDK. Each test starts the activity through the base class, acts
 * through key events, lifecycle steps or page calls, then reads the toasts and the Egret and
 * AppLog logs. The last test uses SDKLifeMgr alone, without starting the activity, to check the
 * order of its listeners and how it treats duplicates and null.
 */
package com.lorretec.ddxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.lorretec.ddxy.main.R;
import com.alibaba.fastjson.JSONObject;
import com.lorretec.ddxy.sdk.ISDKLife;
import com.lorretec.ddxy.sdk.SDKBase;
import com.lorretec.ddxy.sdk.SDKLifeMgr;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MainActivityTest extends ShellTestBase {

    @Test
    public void gameScreenShowsPlayerWithSplashAndHandsActivityToSdk() {
        start();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The content view holds the player's root frame first and the splash layout above it.
        assertEquals(2, content.getChildCount());
        assertSame(player.getRootFrameLayout(), content.getChildAt(0));
        assertNotNull(content.getChildAt(1).findViewById(R.id.imageView));
        assertTrue(logs("EgretNativeAndroid").contains("load https://app.example/index.html"));
        assertSame(activity, ReflectionHelpers.getField(SDKBase.getInstance(), "mActivity"));
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void withoutGlEs2TheGameDoesNotStart() {
        // An empty ConfigurationInfo has reqGlEsVersion 0, undoing the 2.0 that is set before each
        // test.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setDeviceConfigurationInfo(new ConfigurationInfo());
        start();
        assertEquals("This device does not support OpenGL ES 2.0.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
        // The page bridge refuses calls as well: callFromPage returns false.
        assertFalse(player.callFromPage("closeSplash", ""));
    }

    @Test
    public void testEnvLoadsStagingAndToastsOnFirstStartOnly() {
        // A copy with is_test_env added, so the bundle AppConfig already holds is left as it was.
        Bundle metaData = new Bundle(AppConfig.getMetaData());
        metaData.putBoolean("is_test_env", true);
        AppConfig.init(metaData);
        start();
        assertTrue(logs("EgretNativeAndroid").contains("load https://staging.example/index.html"));
        assertEquals("当前配置为测试环境", ShadowToast.getTextOfLatestToast());
        // A full stop and restart runs onStart and onResume again, yet the toast count stays at
        // one.
        controller.pause().stop().restart().start().resume();
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void closeSplashRemovesSplashOnce() {
        start();
        ViewGroup content = activity.findViewById(android.R.id.content);
        page("closeSplash", "");
        assertEquals(1, content.getChildCount());
        // A second closeSplash leaves the count at one.
        page("closeSplash", "");
        assertEquals(1, content.getChildCount());
    }

    @Test
    public void backTwiceWithinTwoSecondsAsksSdkAndExits() {
        start();
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertEquals("再按一次退出游戏", ShadowToast.getTextOfLatestToast());
        // The first press was more than 2 s ago: only the hint again.
        ReflectionHelpers.setField(activity, "_lastClickBack", System.currentTimeMillis() - 2100);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        idle();
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(activity.isFinishing());
        // Pressed right after the second press, well inside two seconds, so this one finishes the
        // activity.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        idle();
        assertTrue(activity.isFinishing());
        assertTrue(logs("EgretNativeAndroid").contains("exit game"));
    }

    @Test
    public void lifecycleReachesSdkLifeMgrAndSdk() {
        start();
        List<String> calls = new ArrayList<>();
        // Registered after start, so the recorder misses the first onResume, which AppLog still
        // logs.
        SDKLifeMgr.getInstance().register(recorder("", calls));
        controller.pause().resume().newIntent(new Intent());
        // onActivityResult is protected in Activity, so it is called by reflection with request
        // code 7, result 0 and no data.
        ReflectionHelpers.callInstanceMethod(activity, "onActivityResult", ClassParameter.from(int.class, 7),
                ClassParameter.from(int.class, 0), ClassParameter.from(Intent.class, null));
        controller.pause().stop().restart().resume().pause().stop().destroy();
        app.onTerminate();
        assertEquals(Arrays.asList("onPause", "onResume", "onNewIntent", "onActivityResult", "onPause", "onStop",
                "onRestart", "onStart", "onResume", "onPause", "onStop", "onDestroy", "onAppTerminate"), calls);
        // AppLog sees only resumes and pauses: start's resume, then a pause and a resume from the
        // first chain, then a pause, a resume and a pause from the second, six in all.
        assertEquals(Arrays.asList("onResume", "onPause", "onResume", "onPause", "onResume", "onPause"), logs("AppLog"));
    }

    @Test
    public void sdkLifeMgrCallsInRegistrationOrder() {
        List<String> calls = new ArrayList<>();
        SDKLifeMgr mgr = SDKLifeMgr.getInstance();
        ISDKLife a = recorder("a.", calls);
        mgr.register(a);
        // A null registration adds no listener and produces no call.
        mgr.register(null);
        mgr.register(recorder("b.", calls));
        // Registering a again keeps both entries, so onStart reaches a, then b, then a.
        mgr.register(a);
        mgr.onStart();
        // unregister drops one entry of a, the first, so onGameEvent goes to b and then the later
        // a.
        mgr.unregister(a);
        mgr.onGameEvent("EVENT_LEVEL_UP", new JSONObject());
        assertEquals(Arrays.asList("a.onStart", "b.onStart", "a.onStart", "b.onGameEvent", "a.onGameEvent"),
                calls.subList(calls.size() - 5, calls.size()));
    }

    private static ISDKLife recorder(final String name, final List<String> calls) {
        return (ISDKLife) Proxy.newProxyInstance(ISDKLife.class.getClassLoader(), new Class<?>[] {ISDKLife.class},
                (proxy, method, args) -> {
                    // equals is answered by identity because every other method returns null,
                    // which a boolean return type cannot take.
                    if (method.getName().equals("equals")) {
                        return proxy == args[0];
                    }
                    calls.add(name + method.getName());
                    return null;
                });
    }
}
