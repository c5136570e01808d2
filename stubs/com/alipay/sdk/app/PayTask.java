/*
 * Stand-in for Alipay's PayTask (com.alipay.sdk.app), a billing service that is not served. It
 * reaches no payment service and always answers unpaid.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    public PayTask(Activity activity) {
    }

    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "4000");
        result.put("memo", "Alipay is not available here");
        result.put("result", "");
        return result;
    }
}
