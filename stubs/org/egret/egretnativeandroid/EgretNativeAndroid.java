/*
 * Stand-in for the Egret native player (org.egret.egretnativeandroid), an engine and renderer that
 * is not served. It draws nothing: its root view is an empty FrameLayout. It keeps the interfaces
 * that the shell registers, lets the game page's side call one of them by name (callFromPage), and
 * logs every call that the shell makes to the page, as "to page NAME MESSAGE" under the tag
 * EgretNativeAndroid.
 */
package org.egret.egretnativeandroid;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

import org.egret.runtime.launcherInterface.INativePlayer;

import java.util.HashMap;
import java.util.Map;

public class EgretNativeAndroid {
    private static final String TAG = "EgretNativeAndroid";

    public static class Config {
        public boolean showFPS;
        public int fpsLogTime;
        public boolean disableNativeRender;
        public boolean clearCache;
        public long loadingTimeout;
    }

    public final Config config = new Config();

    private final Context mContext;
    private final Map<String, INativePlayer.INativeInterface> mInterfaces = new HashMap<>();
    private FrameLayout mRootLayout;

    public EgretNativeAndroid(Context context) {
        mContext = context;
    }

    /**
     * The player renders with OpenGL ES 2.0, so the device must report at least that version.
     */
    public boolean checkGlEsVersion() {
        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        return am.getDeviceConfigurationInfo().reqGlEsVersion >= 0x20000;
    }

    public boolean initialize(String url) {
        Log.i(TAG, "load " + url);
        mRootLayout = new FrameLayout(mContext);
        return true;
    }

    public FrameLayout getRootFrameLayout() {
        return mRootLayout;
    }

    public void setExternalInterface(String name, INativePlayer.INativeInterface callback) {
        mInterfaces.put(name, callback);
    }

    /**
     * A call from the shell to the game page.
     */
    public void callExternalInterface(String name, String message) {
        Log.i(TAG, "to page " + name + " " + message);
    }

    /**
     * A call from the game page to the interface registered under name; false when there is none.
     */
    public boolean callFromPage(String name, String message) {
        INativePlayer.INativeInterface callback = mInterfaces.get(name);
        if (callback == null) {
            Log.w(TAG, "no interface " + name);
            return false;
        }
        callback.callback(message);
        return true;
    }

    public void pause() {
        Log.i(TAG, "pause");
    }

    public void resume() {
        Log.i(TAG, "resume");
    }

    public void exitGame() {
        Log.i(TAG, "exit game");
    }
}
