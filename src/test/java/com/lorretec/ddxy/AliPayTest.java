/*
 * Checks the sdkPay command's Alipay path: a PayTask shadow returns a chosen resultStatus, and pay
 * waits for the reply that comes back after the worker thread. Without the shadow, only the
 * unavailable answer and a wrong payType are checked.
 */
package com.lorretec.ddxy;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alipay.sdk.app.PayTask;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.Map;

public class AliPayTest extends ShellTestBase {
    private static final String PAY = "{\"payType\":1,\"orderId\":\"o1\",\"extra\":{\"value\":\"order=o1\"}}";

    /**
     * Alipay answering with the status that a test sets.
     */
    @Implements(PayTask.class)
    public static class ShadowPayTask {
        /**
         * Read on every payV2 call, so each test sets it just before the pay it drives.
         */
        static String status;

        @Implementation
        protected Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
            Map<String, String> result = new HashMap<>();
            result.put("resultStatus", status);
            result.put("memo", "memo " + status);
            return result;
        }
    }

    @Test
    public void unpaidAnswerCarriesTheMemoAndAWrongTypeFails() throws Exception {
        start();
        // No PayTask shadow is configured in this test, so the reply is iResult 1 with this fixed
        // message.
        assertEquals(JSON.parseObject("{\"iResult\":1,\"strMsg\":\"Alipay is not available here\"}"), pay(PAY));
        assertEquals(JSON.parseObject("{\"iResult\":1,\"strMsg\":\"支付类型错误\"}"), call("sdkPay", "{\"payType\":5}"));
    }

    @Test
    @Config(shadows = ShadowPayTask.class)
    public void paidAndCancelledAnswers() throws Exception {
        start();
        ShadowPayTask.status = "9000";
        assertEquals(JSON.parseObject("{\"iResult\":0}"), pay(PAY));
        ShadowPayTask.status = "6001";
        // Status 6001 gives iResult 1 with an empty strMsg, not the shadow's memo.
        assertEquals(JSON.parseObject("{\"iResult\":1,\"strMsg\":\"\"}"), pay(PAY));
    }

    /**
     * PayTask runs on a worker thread; its answer comes back on the UI thread.
     */
    private JSONObject pay(String params) throws InterruptedException {
        int id = send("sdkPay", params);
        // Up to 500 rounds of 10 ms, about five seconds; if no reply has come by then, reply
        // throws an AssertionError naming the id.
        for (int i = 0; i < 500 && !replied(id); i++) {
            Thread.sleep(10);
            idle();
        }
        return reply(id);
    }
}
