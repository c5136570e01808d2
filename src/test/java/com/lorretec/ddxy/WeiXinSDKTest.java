/*
 * Robolectric tests that drive the shell's WeChat bridge by method name (sdkLogin, wx_share,
 * wx_share_img, isWXAppInstalled, sdkPay) and compare the JSON each one returns. A call that fails
 * straight away returns its result through call. A request that goes out to WeChat is started with
 * send, and the test reads that request back from the extras of the next started activity. The
 * test then builds WeChat's response and hands it to WXEntryActivity or WXPayEntryActivity through
 * answer, after which reply(id) holds the result. installWeChat sets which client version is
 * present, and idling the main looper fires the timers.
 */
package com.lorretec.ddxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.lorretec.ddxy.wxapi.WXEntryActivity;
import com.lorretec.ddxy.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Random;

public class WeiXinSDKTest extends ShellTestBase {
    /**
     * A client version passed to installWeChat whenever login, sharing or pay should go through;
     * 0x22010003 and 0x21000000 are versions that get refused.
     */
    private static final int SUPPORTED = 0x28000000;

    @Test
    public void loginFailsWithoutWeChatOrWithAnOldOne() {
        start();
        // Without a client, login fails at once with iResult 1, so the result comes from call
        // rather than from a later reply.
        assertEquals(JSON.parseObject("{\"iResult\":1,\"strError\":\"未安装微信客户端\"}"), call("sdkLogin", "{}"));
        installWeChat(0x22010003);
        // Login and pay word the too-old error differently and put it under different keys
        // (strError here, strMsg for pay), so each check matches its own text.
        assertEquals("微版本过低", call("sdkLogin", "{}").getString("strError"));
    }

    @Test
    public void loginAnsweredThroughWXEntryActivity() {
        installWeChat(SUPPORTED);
        start();
        // iLoginSubType 1 must produce the snsapi_userinfo scope, which is checked on the request
        // as WeChat would receive it.
        int id = send("sdkLogin", "{\"iLoginSubType\":1}");
        SendAuth.Req req = new SendAuth.Req(shadowOf(app).getNextStartedActivity().getExtras());
        assertEquals("snsapi_userinfo", req.scope);
        // Pausing and resuming stands for leaving for WeChat and coming back; the login must stay
        // unanswered until WeChat's response arrives.
        controller.pause().resume();
        assertFalse(replied(id));
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "c0de";
        // The entry activity finishes once it has handled a response, and the code from the
        // response reaches the page under reqData.ext.code.
        assertTrue(answer(resp, WXEntryActivity.class).isFinishing());
        assertEquals(JSON.parseObject("{\"iResult\":0,\"reqData\":{\"ext\":{\"code\":\"c0de\"}}}"), reply(id));
        // The timeout armed on the return from WeChat finds the login answered and stays silent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // A second LoginCallback line in the SDKBase log would mean the timeout had answered the
        // login a second time.
        assertEquals(1, logs("SDKBase").stream().filter(line -> line.startsWith("LoginCallback:")).count());
    }

    @Test
    public void reloginRepliesWithTheDenial() {
        installWeChat(SUPPORTED);
        start();
        int id = send("sdkLogin", "{\"relogin\":true}");
        SendAuth.Resp resp = new SendAuth.Resp();
        // A denied relogin is replied as iResult 1 with the authorization message and no code.
        resp.errCode = BaseResp.ErrCode.ERR_AUTH_DENIED;
        answer(resp, WXEntryActivity.class);
        assertEquals(JSON.parseObject("{\"iResult\":1,\"strError\":\"请先微信授权\"}"), reply(id));
    }

    @Test
    public void resumeTimesOutOnlyTheLatestLoginAndLaterAnswersAreDropped() {
        installWeChat(SUPPORTED);
        start();
        send("sdkLogin", "{}");
        controller.pause().resume();
        int id = send("sdkLogin", "{}");
        // Nothing fires without a return from WeChat, because the timeout is armed on resume and
        // not on send.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertFalse(replied(id));
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // After the resume, four seconds are enough for the timeout to answer the latest login
        // with iResult 1.
        assertEquals(JSON.parseObject("{\"iResult\":1,\"strError\":\"登录超时\"}"), reply(id));
        answer(new SendAuth.Resp(), WXEntryActivity.class);
        // The timeout reply is the only page callback in total: the superseded first login and the
        // late response add none.
        assertEquals(1, toPage("__nativeCallback__").size());
    }

    @Test
    public void shareWebPageWithThumbnailAnsweredThroughWXEntryActivity() {
        installWeChat(SUPPORTED);
        start();
        int id = send("wx_share", "{\"title\":\"t\",\"text\":\"d\",\"url\":\"https://app.example\"}");
        SendMessageToWX.Req req = new SendMessageToWX.Req(shadowOf(app).getNextStartedActivity().getExtras());
        // Without a circle flag the share goes to a chat, and the transaction reads scene then
        // media type, as in chat&&webpage.
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        // 32 * 1024 = 32768 bytes.
        assertTrue(req.message.thumbData.length <= 32 * 1024);
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        // The reply echoes the transaction taken from the response.
        resp.transaction = req.transaction;
        answer(resp, WXEntryActivity.class);
        assertEquals(JSON.parseObject("{\"result\":0,\"type\":\"wx\",\"transaction\":\"chat&&webpage\"}"), reply(id));
    }

    @Test
    public void shareAnswersOtherThanOkAreFailures() {
        installWeChat(SUPPORTED);
        start();
        // Each of these three non-OK codes must map to result 1.
        for (int code : new int[] {BaseResp.ErrCode.ERR_USER_CANCEL, BaseResp.ErrCode.ERR_AUTH_DENIED, BaseResp.ErrCode.ERR_SENT_FAILED}) {
            int id = send("wx_share", "{\"circle\":true,\"url\":\"https://app.example\"}");
            SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
            resp.errCode = code;
            // The transaction is set by hand here, so the reply carries whatever the response
            // says.
            resp.transaction = "circle&&webpage";
            answer(resp, WXEntryActivity.class);
            assertEquals(JSON.parseObject("{\"result\":1,\"type\":\"wx\",\"transaction\":\"circle&&webpage\"}"), reply(id));
        }
    }

    @Test
    public void shareImageSendsFileOrAnswersNullWhenMissingOrUnreadable() throws Exception {
        installWeChat(SUPPORTED);
        start();
        // Noise does not compress: the thumbnail must be shrunk to stay under WeChat's 32 KB.
        int[] noise = new Random(7).ints(400 * 300).toArray();
        File image = File.createTempFile("share", ".png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // The quality argument has no effect on PNG. The 400x300 image is requested at
            // 200x150.
            Bitmap.createBitmap(noise, 400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        send("wx_share_img", "{\"image\":\"" + image + "\",\"width\":200,\"height\":150}");
        SendMessageToWX.Req req = new SendMessageToWX.Req(shadowOf(app).getNextStartedActivity().getExtras());
        assertEquals("chat&&img", req.transaction);
        // This bound is 30 * 1024 = 30720 bytes, tighter than the 32768 allowed for the web page
        // thumbnail.
        assertTrue(req.message.thumbData.length <= 30 * 1024);

        assertNull(call("wx_share_img", "{\"image\":\"/no/such.png\",\"width\":50,\"height\":50}"));
        // A missing file returns null and shows the toast marked [0].
        assertEquals("图片不存在[0]", ShadowToast.getTextOfLatestToast());
        // The file now exists but cannot be decoded, which must give the [1] toast instead.
        Files.write(image.toPath(), "not an image".getBytes());
        assertNull(call("wx_share_img", "{\"image\":\"" + image + "\",\"width\":50,\"height\":50}"));
        assertEquals("图片不存在[1]", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void isWXAppInstalledFollowsThePackage() {
        start();
        // The value must be a Boolean, not the string "false", for equals to hold.
        assertEquals(false, call("isWXAppInstalled", "{}").get("value"));
        installWeChat(SUPPORTED);
        assertEquals(true, call("isWXAppInstalled", "{}").get("value"));
    }

    @Test
    public void payChecksWeChatThenAnswersThroughWXPayEntryActivity() {
        start();
        // The fields under extra are read back from the started request, where prepayid becomes
        // prepayId.
        String pay = "{\"payType\":0,\"orderId\":\"o1\",\"extra\":{\"appid\":\"wx1\",\"partnerid\":\"p1\","
                + "\"prepayid\":\"pp1\",\"package\":\"Sign=WXPay\",\"noncestr\":\"n1\",\"timestamp\":\"1\",\"sign\":\"s1\"}}";
        assertEquals(JSON.parseObject("{\"iResult\":1,\"strMsg\":\"未安装微信\"}"), call("sdkPay", pay));
        installWeChat(0x21000000);
        assertEquals("微信版本过低", call("sdkPay", pay).getString("strMsg"));
        installWeChat(SUPPORTED);
        int id = send("sdkPay", pay);
        PayReq req = new PayReq();
        req.fromBundle(shadowOf(app).getNextStartedActivity().getExtras());
        assertEquals("pp1", req.prepayId);
        assertTrue(answer(new PayResp(), WXPayEntryActivity.class).isFinishing());
        // A default PayResp carries errCode 0, which is replied as iResult 0.
        assertEquals(JSON.parseObject("{\"iResult\":0}"), reply(id));
        id = send("sdkPay", pay);
        PayResp cancelled = new PayResp();
        cancelled.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        answer(cancelled, WXPayEntryActivity.class);
        // ERR_USER_CANCEL is -2, and the reply appends that code to the failure message.
        assertEquals(JSON.parseObject("{\"iResult\":1,\"strMsg\":\"支付失败:-2\"}"), reply(id));
    }

    @Test
    public void wxEntryActivityLogsWeChatsRequests() {
        installWeChat(SUPPORTED);
        start();
        // This is a request from WeChat rather than a response, so the activity must stay open and
        // only print it.
        ShowMessageFromWX.Req req = new ShowMessageFromWX.Req();
        req.message = new WXMediaMessage();
        Bundle message = new Bundle();
        req.toBundle(message);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Standard output is captured to check what was printed, and it is restored in the finally
        // block so that later tests print normally.
        System.setOut(new PrintStream(printed));
        try {
            assertFalse(fromWeChat(message, WXEntryActivity.class).isFinishing());
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("WXEntryActivity  COMMAND_SHOWMESSAGE_FROM_WX-----"));
    }

    /**
     * Packs the response into a Bundle as WeChat's intent would carry it, starts the entry
     * activity with it through fromWeChat, and returns the activity so callers can check
     * isFinishing.
     */
    private <T extends Activity> T answer(BaseResp resp, Class<T> entry) {
        Bundle message = new Bundle();
        resp.toBundle(message);
        return fromWeChat(message, entry);
    }
}
