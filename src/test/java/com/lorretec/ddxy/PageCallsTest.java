/*
 * Sends each page command over __callNative__ and checks the replies and, for game events, the
 * lines that the AppLog tracker logs. Where a test needs device ids in an answer, it sets them
 * before start. Helpers wrap sendGameEvent, strip lifecycle lines from the log, and split a logged
 * event name from its JSON params.
 */
package com.lorretec.ddxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PageCallsTest extends ShellTestBase {

    @Test
    public void getAppInfoReportsConfigAndDevice() {
        start();
        // The params are sent as the JSON literal null.
        JSONObject info = call("getAppInfo", "null");
        assertEquals(1, info.getIntValue("agentId"));
        assertEquals(1, info.getIntValue("infullType"));
        assertEquals("android " + Build.VERSION.RELEASE, info.getString("os"));
        assertEquals("02:00:00:00:00:00", info.getString("mac"));
        assertFalse(info.getBooleanValue("testMode"));
        assertEquals(1, info.getIntValue("nativeVersion"));
    }

    @Test
    public void getFirstNameAnswersTheSdksName() {
        start();
        assertEquals("{\"value\":\"tt\"}", call("getFirstName", "null").toJSONString());
    }

    @Test
    public void logoutAndAskExitAnswerFalse() {
        start();
        assertEquals(false, call("logout", "{}").get("value"));
        assertEquals(false, call("askExit", "{}").get("value"));
    }

    @Test
    public void getPrepayParamByPayType() {
        start();
        String params = "{\"productId\":\"gold_60\",\"productName\":\"60 gold\",\"payType\":";
        // payType 0 answers with the WeChat app id and infullType 39, payType 1 with the Alipay
        // app id and 63, and payType 2 with an empty object.
        assertEquals(JSON.parseObject("{\"appId\":\"YOUR_WX_APP_ID\",\"infullType\":39}"), call("getPrepayParam", params + "0}"));
        assertEquals(JSON.parseObject("{\"appId\":\"YOUR_ALIPAY_APP_ID\",\"infullType\":63}"), call("getPrepayParam", params + "1}"));
        assertEquals(new JSONObject(), call("getPrepayParam", params + "2}"));
    }

    @Test
    public void registerEventSetsUserAndSendsTtactive() {
        // Set before start so that the ttactive message sent on registration carries these ids.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("8600");
        start();
        event("EVENT_REGIST", "{\"succ\":true,\"userId\":\"u1\",\"type\":\"wx\"}");
        // A failed registration is still logged, with success=false, but sets no user id, so only
        // one userUniqueID line appears.
        event("EVENT_REGIST", "{\"succ\":false,\"userId\":\"u2\",\"type\":\"wx\"}");
        assertEquals(Arrays.asList("userUniqueID u1", "register method=wx success=true", "register method=wx success=false"), events());
        JSONObject active = JSON.parseObject(toPage("ttactive").get(0));
        assertEquals(JSON.parseObject("{\"type\":\"tt\",\"androidID\":\"a1b2\",\"imei\":\"8600\",\"mac\":\"02:00:00:00:00:00\"}"), active);
        // One ttactive message goes out per EVENT_REGIST, the failed one included.
        assertEquals(2, toPage("ttactive").size());
    }

    @Test
    public void gameEventsReachTheTracker() {
        start();
        event("EVENT_LOGIN_SERVER", "{\"succ\":true,\"userId\":\"u1\",\"type\":\"wx\"}");
        event("EVENT_CREATE_ROLE", "{\"succ\":true,\"name\":\"Wukong\",\"job\":\"monk\"}");
        event("EVENT_LEVEL_UP", "{\"level\":12}");
        // price 6 becomes amount=6, and the logged line shows number=1 and currency=null because
        // the params give neither.
        event("EVENT_PAY", "{\"succ\":true,\"type\":\"gold\",\"name\":\"60 gold\",\"id\":\"gold_60\",\"payType\":\"wx\",\"price\":6}");
        // A failed pay is logged as pay_failed with id renamed to productId; its price and error
        // carry over.
        event("EVENT_PAY", "{\"succ\":false,\"id\":\"gold_60\",\"price\":6,\"error\":\"cancel\"}");
        // An unknown event logs nothing, which is why the count is six.
        event("EVENT_OTHER", "{}");
        List<String> events = events();
        assertEquals("userUniqueID u1", events.get(0));
        assertEquals("login method=wx success=true", events.get(1));
        assertEquals(JSON.parseObject("{\"succ\":true,\"name\":\"Wukong\",\"job\":\"monk\"}"), eventV3("create_gamerole ", events.get(2)));
        assertEquals("update_level level=12", events.get(3));
        assertEquals("purchase type=gold name=60 gold id=gold_60 number=1 channel=wx currency=null success=true amount=6", events.get(4));
        assertEquals(JSON.parseObject("{\"productId\":\"gold_60\",\"price\":6,\"error\":\"cancel\"}"), eventV3("pay_failed ", events.get(5)));
        assertEquals(6, events.size());
    }

    @Test
    public void messageBoxAnsweredOnceAndDroppedOnClose() {
        start();
        List<Boolean> answers = new ArrayList<>();
        activity.showGameMsgBox("t", "m", true, "ok", answers::add);
        assertEquals(JSON.parseObject("{\"title\":\"t\",\"text\":\"m\",\"cancelable\":true,\"acceptString\":\"ok\"}"),
                JSON.parseObject(toPage("showGameMsgBox").get(0)));
        // A second answer to the same box reaches no callback.
        page("gamemsgbox_callback", "{\"clickOK\":true}");
        page("gamemsgbox_callback", "{\"clickOK\":true}");
        activity.showGameMsgBox("t", "m", false, "ok", answers::add);
        // Closing the box drops its callback, so the empty answer after it is lost, and
        // closeGameMsgBox goes to the page with an empty message.
        activity.closeGameMsgBox();
        page("gamemsgbox_callback", "{}");
        assertEquals(Arrays.asList(true), answers);
        assertEquals(Arrays.asList(""), toPage("closeGameMsgBox"));
    }

    @Test
    public void unknownCommandAnswersNullAndMalformedMessageNone() {
        start();
        assertNull(call("openShop", "{}"));
        // Broken JSON gets no reply, even for id 9, only an error log under MainActivity.
        page("__callNative__", "{id:9,cmd:");
        assertFalse(replied(9));
        assertTrue(logs("MainActivity").contains("__callNative__ message is not json!!!"));
    }

    private void event(String name, String params) {
        call("sendGameEvent", "{\"event\":\"" + name + "\",\"params\":" + params + "}");
    }

    /** What the AppLog stand-in logged, less the lifecycle calls. */
    private static List<String> events() {
        // logs returns a new list, so removing from it leaves the log as it was; any line that
        // starts with on is taken as a lifecycle call.
        List<String> events = logs("AppLog");
        events.removeIf(e -> e.startsWith("on"));
        return events;
    }

    private static JSONObject eventV3(String name, String line) {
        // name ends with a space, so the rest of the line is exactly the JSON params.
        assertTrue(line.startsWith(name));
        return JSON.parseObject(line.substring(name.length()));
    }
}
