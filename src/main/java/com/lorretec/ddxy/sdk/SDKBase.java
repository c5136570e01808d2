/*
 * Abstract base for the platform SDK, exposed as a singleton created by reflection from the
 * sdk_impl meta-data entry. Public login, relogin and pay wrap a subclass's inner method in a
 * Promise and store its resolver. The subclass then reports through onLoginSucc, onLoginError,
 * onPaySucc or onPayError, which build a result with iResult 0 or 1 and resolve that stored
 * promise. Other methods supply defaults that subclasses override.
 */
package com.lorretec.ddxy.sdk;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.lorretec.ddxy.AppConfig;
import com.lorretec.ddxy.Promise;
import com.lorretec.ddxy.Promise.IResFunc;
import com.lorretec.ddxy.main.R;

@SuppressWarnings("all")
public abstract class SDKBase extends SDKCommon {

    protected static final String TAG = "SDKBase";

    private static SDKBase _instance;

    /**
     * A single slot shared by login and relogin, so the latest call's resolver wins.
     */
    private IResFunc mLoginCallback = null;

    private static class SDKAuthReqData {
        public String openId;
        public String token;
        public JSONObject ext;
    }

    private static class SDKLoginCallBackData {
        public int iResult;
        public SDKAuthReqData reqData;
        public String strError;
    }

    public static SDKBase getInstance() {
        return _instance;
    }

    static {
        try {
            // Runs on first use of SDKBase, so AppConfig must already hold meta-data. If the class
            // is missing, _instance stays null and getInstance returns null.
            _instance = (SDKBase) Class.forName(AppConfig.getMetaData().getString("sdk_impl")).newInstance();
        } catch (ClassNotFoundException e) {
            Log.d(TAG, "no sdk impl");
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "sdk impl create error !!!");
        }
    }

    public View createSplash() {
        // Uses mActivity, so it needs onCreateBase to have run first.
        return LayoutInflater.from(mActivity).inflate(R.layout.splash, null);
    }

    public String firstName() {
        return AppConfig.firstName();
    }

    public boolean hasVisitorLogin() {
        return false;
    }

    public boolean hasWXLogin() {
        return false;
    }

    public final Promise login(final int subType) {
        return new Promise(new Promise.IRun() {
            @Override
            public void run(IResFunc resolve, IResFunc reject) {
                mLoginCallback = resolve;
                loginInner(subType);
            }
        });
    }

    public final Promise relogin(final int subType) {
        return new Promise(new Promise.IRun() {
            @Override
            public void run(IResFunc resolve, IResFunc reject) {
                mLoginCallback = resolve;
                reloginInner(subType);
            }
        });
    }

    protected void reloginInner(int subType) {
        loginInner(subType);
    }

    private void onLoginCallback(SDKLoginCallBackData result) {
        // Round-trips through a JSON string to turn the private data classes into a plain
        // JSONObject. For example, success gives {iResult:0, reqData:{openId, token, ext}}, and
        // with fastjson's defaults null fields such as strError are omitted.
        String strResult = JSONObject.toJSONString(result);
        Log.d(TAG, "LoginCallback:" + strResult);
        if (mLoginCallback != null) {
            IResFunc callback = mLoginCallback;
            // Cleared before resolving, so a report with no pending login is only logged and a
            // second report is ignored.
            mLoginCallback = null;
            callback.accept(JSONObject.parseObject(strResult));
        }
    }

    protected abstract void loginInner(int subType);

    protected void onLoginSucc(String openId, String token, JSONObject args) {
        SDKLoginCallBackData result = new SDKLoginCallBackData();
        result.iResult = 0;
        result.reqData = new SDKAuthReqData();
        result.reqData.openId = openId;
        result.reqData.token = token;
        result.reqData.ext = args;
        onLoginCallback(result);
    }

    protected void onLoginError(String strError) {
        SDKLoginCallBackData result = new SDKLoginCallBackData();
        result.iResult = 1;
        result.strError = strError;
        onLoginCallback(result);
    }

    public Promise onLogout() {
        // Default answer of false as a resolved promise, for subclasses without their own logout
        // handling.
        return Promise.Resolve(false);
    }

    public void doLogout() {
        sendToJS("doLogout", null);
    }

    protected void onLoginChanged() {
        sendToJS("onLoginChangedFromSDK", null);
    }

    public Promise sdkCommand(String strCommand, JSONObject params) {
        return Promise.Resolve(null);
    }

    public abstract Promise getPrepayParam(int payType, String productId, final String productName);

    protected abstract void payInner(int payType, String productId, String orderId, JSONObject extraInfo);

    private IResFunc mPayCallback = null;

    /**
     * Both success and failure reports resolve this promise rather than reject it, so callers must
     * check iResult.
     */
    public final Promise pay(final int payType, final String productId, final String orderId, final JSONObject extraInfo) {
        return new Promise(new Promise.IRun() {
            @Override
            public void run(IResFunc resolve, IResFunc reject) {
                mPayCallback = resolve;
                payInner(payType, productId, orderId, extraInfo);
            }
        });
    }

    protected void onPaySucc() {
        Log.d(TAG, "onPaySucc");
        JSONObject result = new JSONObject();
        result.put("iResult", 0);
        if (mPayCallback != null) {
            IResFunc callback = mPayCallback;
            mPayCallback = null;
            callback.accept(result);
        }
    }

    protected void onPayError(String strMsg) {
        Log.d(TAG, "onPayError:" + strMsg);
        JSONObject result = new JSONObject();
        result.put("iResult", 1);
        // Like onPaySucc, it does nothing beyond logging when no payment is pending.
        result.put("strMsg", strMsg);
        if (mPayCallback != null) {
            IResFunc callback = mPayCallback;
            mPayCallback = null;
            callback.accept(result);
        }
    }
}
