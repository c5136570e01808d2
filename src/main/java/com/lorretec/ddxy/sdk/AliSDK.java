/*
 * Runs an Alipay payment for AgentLogic. Init stores the activity and agent in statics, and pay
 * sends the order string to the Alipay SDK on a new thread. It then maps the returned resultStatus
 * to onPaySucc or onPayError on the UI thread.
 */
package com.lorretec.ddxy.sdk;

import android.app.Activity;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.alipay.sdk.app.PayTask;

import java.util.Map;

public class AliSDK {

    private static final String TAG = "AliSDK";
    public static final String APP_ID = "YOUR_ALIPAY_APP_ID";

    private static Activity mActivity = null;
    private static AgentLogic mAgentLogic = null;

    public static void Init(Activity activity, AgentLogic agent){
        mActivity = activity;
        mAgentLogic = agent;
    }

    public static void pay(final JSONObject reqData) {
        final String orderInfo = reqData.getString("value");
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(mActivity);
                final Map<String, String> result = alipay.payV2(orderInfo, true);
                Log.i(TAG, result.toString());

                // Posts back to the UI thread so the SDKBase callbacks run there, not on the
                // worker thread.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String resultStatus = result.get("resultStatus");
                        if (resultStatus.equals("9000")) {
                            mAgentLogic.onPaySucc();
                        } else if (resultStatus.equals("6001")) {
                            mAgentLogic.onPayError("");
                        } else {
                            String msg = result.get("memo");
                            mAgentLogic.onPayError(msg);
                        }
                    }
                });
            }
        };
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

}
