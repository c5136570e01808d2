/*
 * Walks through the check_permission command: an explanation box, then the system request once the
 * box is answered, then the reply only when every permission is held. Results are fed back through
 * Activity's own dispatch, and a denied permission leads to the app's settings page and back to a
 * new request.
 */
package com.lorretec.ddxy;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.alibaba.fastjson.JSON;
import com.lorretec.ddxy.sdk.SDKCommon;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.List;

public class PermissionTest extends ShellTestBase {
    /**
     * The request is expected to hold exactly these, in this order, with READ_PHONE_STATE listed
     * twice.
     */
    private static final String[] NECESSARY = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.INTERNET, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_STATE};

    @Test
    public void firstRunExplainsAsksThenInitsTracker() {
        start();
        int id = send("check_permission", "{}");
        assertEquals("游戏运行需要一些权限，请在权限申请弹框中允许", boxText());
        // No system request yet: it waits for the page to answer the box.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        // Even clickOK false leads on to the request.
        page("gamemsgbox_callback", "{\"clickOK\":false}");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(NECESSARY, request.requestedPermissions);
        answer(request, PERMISSION_GRANTED, PERMISSION_GRANTED, PERMISSION_GRANTED, PERMISSION_GRANTED);
        // The reply comes once all the permissions are granted, and it has no params.
        assertNull(reply(id));
        assertFalse(SDKCommon.getSharedPref().getBoolean("need_req_optional", true));
        // The last AppLog line is the tracker's init, logged after the grant.
        assertEquals("init appName=dadaxiyou channel=tt_mailiang aid=0", logs("AppLog").get(logs("AppLog").size() - 1));
    }

    @Test
    public void laterRunWithPermissionsHeldFinishesAtOnce() {
        // need_req_optional is false, as the first test leaves it, and every permission is
        // granted, so nothing is shown or asked.
        SDKCommon.getSharedPref().edit().putBoolean("need_req_optional", false).apply();
        shadowOf(app).grantPermissions(NECESSARY);
        start();
        assertNull(call("check_permission", "{}"));
        assertTrue(toPage("showGameMsgBox").isEmpty());
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals(1, toPage("closeGameMsgBox").size());
    }

    @Test
    public void deniedPermissionLeadsToSettingsAndAsksAgainOnReturn() {
        start();
        int id = send("check_permission", "{}");
        page("gamemsgbox_callback", "{\"clickOK\":true}");
        answer(shadowOf(activity).getLastRequestedPermission(),
                PERMISSION_GRANTED, PERMISSION_DENIED, PERMISSION_GRANTED, PERMISSION_GRANTED);
        assertEquals("网络权限获取失败，请开启权限后再试", boxText());
        page("gamemsgbox_callback", "{\"clickOK\":true}");
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        // The settings page is the app details screen for this package, started for a result.
        assertEquals("package:com.lorretec.ddxy", settings.intent.getDataString());

        // Back from the settings without the permission: the system request comes at once.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        idle();
        // Still two boxes, the explanation and the failure, because coming back shows no new box.
        assertEquals(2, toPage("showGameMsgBox").size());
        // No reply is sent while a permission is missing.
        assertFalse(replied(id));
        answer(shadowOf(activity).getLastRequestedPermission(),
                PERMISSION_GRANTED, PERMISSION_GRANTED, PERMISSION_GRANTED, PERMISSION_GRANTED);
        assertNull(reply(id));
    }

    /**
     * The system's answer, delivered as Android delivers it.
     */
    private void answer(ShadowActivity.PermissionsRequest request, int... results) {
        // These are the extras that Activity.dispatchRequestPermissionsResult reads, so the result
        // goes the platform's way rather than through a direct call to onRequestPermissionsResult;
        // that method is hidden, hence the reflection.
        Intent data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        ReflectionHelpers.callInstanceMethod(activity, "dispatchRequestPermissionsResult",
                ClassParameter.from(int.class, request.requestCode), ClassParameter.from(Intent.class, data));
        idle();
    }

    private static String boxText() {
        List<String> boxes = toPage("showGameMsgBox");
        // Returns the text of the latest box, and throws when no box was shown.
        return JSON.parseObject(boxes.get(boxes.size() - 1)).getString("text");
    }
}
