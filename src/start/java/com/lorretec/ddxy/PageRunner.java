/*
 * The start: runs the app in Robolectric, its host here, as Android would start it, and plays the
 * game page's part from the file named by -Dpage, one call a line: the interface name, a space,
 * the message. It prints every call that the shell makes to the page and what the AppLog stand-in
 * logs. After each call it lets the threads that the call started end, so that their answers reach
 * the page in order, and it answers Android's permission requests as a user who allows them. Not a
 * test: only -Dtest=PageRunner runs it.
 */
package com.lorretec.ddxy;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PageRunner {

    @Test
    public void run() throws Exception {
        // The device has OpenGL ES 2.0, which the player asks for, and the ids that ttactive reports.
        Context context = RuntimeEnvironment.getApplication();
        ConfigurationInfo gles = new ConfigurationInfo();
        gles.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gles);
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        EgretNativeAndroid player = ReflectionHelpers.getField(activity, "nativeAndroid");
        int shown = print(0);
        ShadowActivity.PermissionsRequest answered = null;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("page")), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty()) {
                continue;
            }
            System.out.println("page> " + line);
            String[] call = line.split(" ", 2);
            Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
            try {
                player.callFromPage(call[0], call.length > 1 ? call[1] : "");
            } catch (RuntimeException e) {
                System.out.println("error: " + e);
            }
            finish(before);
            shown = print(shown);
            // Android's permission dialog: the user allows every permission asked.
            for (ShadowActivity.PermissionsRequest asked; (asked = shadowOf(activity).getLastRequestedPermission()) != answered; ) {
                answered = asked;
                System.out.println("system> granted " + Arrays.toString(asked.requestedPermissions));
                shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
                int[] results = new int[asked.requestedPermissions.length];
                Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
                before = new HashSet<>(Thread.getAllStackTraces().keySet());
                activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
                finish(before);
                shown = print(shown);
            }
        }
    }

    /**
     * Runs what the call posted to the main looper, and waits, up to ten seconds in all, for the
     * threads not in before to end, until no such thread is left running and nothing is posted.
     */
    private static void finish(Set<Thread> before) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        boolean waited = true;
        while (waited || !shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Looper.getMainLooper()).idle();
            waited = false;
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                long left = deadline - System.currentTimeMillis();
                if (!before.contains(thread) && thread.isAlive() && left > 0) {
                    thread.join(left);
                    waited = true;
                }
            }
        }
    }

    private static int print(int from) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (ShadowLog.LogItem item : logs.subList(from, logs.size())) {
            if (item.tag.equals("EgretNativeAndroid") || item.tag.equals("AppLog") || item.type >= Log.ERROR) {
                System.out.println("  " + item.tag + ": " + item.msg);
            }
        }
        return logs.size();
    }
}
