/*
 * Implements the SDK for WeChat login and sharing and for WeChat or Alipay payment. onCreate hands
 * mActivity and this object to both helpers, and AliSDK reports payment outcomes back through
 * onPaySucc and onPayError. Share commands store a Promise resolver that onWXShareCallback later
 * completes. Most lifecycle hooks are empty.
 */
package com.lorretec.ddxy.sdk;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.alibaba.fastjson.JSONObject;
import com.lorretec.ddxy.Promise;

public class AgentLogic extends SDKBase {

    /**
     * Holds the resolver of the single pending share. A new share command replaces it, and
     * onWXShareCallback clears it before use.
     */
    private Promise.IResFunc mShareCallback = null;
    /**
     * Pay type codes tested by getPrepayParam and payInner.
     */
    private final int WX_PAY = 0;
    private final int ALI_PAY = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Uses mActivity, so onCreateBase must have run before this.
        WeiXinSDK.Init(mActivity, this);
        AliSDK.Init(mActivity, this);
    }

    @Override
    public void onResume() {
        WeiXinSDK.onResume();
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onRestart() {

    }

    @Override
    public void onNewIntent(Intent intent) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onAppCreate(Application application) {

    }

    @Override
    public void onAppTerminate() {

    }

    @Override
    public String[] necessaryPermissions() {
        // Replaces the base's empty list with READ_PHONE_STATE.
        return new String[] {
                Manifest.permission.READ_PHONE_STATE,
        };
    }

    @Override
    public boolean hasVisitorLogin() {
        return true;
    }

    @Override
    public boolean hasWXLogin() {
        return true;
    }

    @Override
    protected void loginInner(int subType) {
        // Ignores subType and starts the WeChat login. The login promise settles only when
        // onLoginSucc or onLoginError is called.
        WeiXinSDK.Login();
    }

    @Override
    protected void reloginInner(int subType) {
        loginInner(subType);
    }

    @Override
    public Promise sdkCommand(final String strCommand, final JSONObject params) {
        return new Promise(new Promise.IRun() {
            @Override
            public void run(Promise.IResFunc resolve, Promise.IResFunc reject) {
                // Runs inside the posted Promise body, so a null params or any other exception
                // here rejects the returned promise.
                if (strCommand.equals("wx_share")) {
                    boolean isMoments = params.getBooleanValue("circle");
                    String strTitle = params.getString("title");
                    String strDescription = params.getString("text");
                    final String strUrl = params.getString("url");
                    // The share promise resolves only when onWXShareCallback is called with the
                    // result, and reject is never used.
                    mShareCallback = resolve;
                    WeiXinSDK.Share(isMoments, strTitle, strDescription, strUrl);
                } else if (strCommand.equals("wx_share_img")) {
                    boolean isMoments = params.getBooleanValue("circle");
                    final String strImage = params.getString("image");
                    int nWidth = params.getIntValue("width");
                    int nHeight = params.getIntValue("height");
                    mShareCallback = resolve;
                    WeiXinSDK.ShareImg(isMoments, strImage, nWidth, nHeight);
                } else if(strCommand.equals("isWXAppInstalled")) {
                    // Resolves at once with a Boolean.
                    resolve.accept(WeiXinSDK.GetWXAPI().isWXAppInstalled());
                } else
                    resolve.accept(null);
            }
        });
    }

    /**
     * Entry point for the share result. The field is cleared first, so a repeated call is ignored.
     */
    void onWXShareCallback(JSONObject result) {
        if (mShareCallback != null) {
            Promise.IResFunc callback = mShareCallback;
            mShareCallback = null;
            callback.accept(result);
        }
    }

    @Override
    public Promise getPrepayParam(int payType, final String productId, final String productName) {
        final JSONObject reqData = new JSONObject();
        // WX_PAY is WeChat and ALI_PAY is Alipay, matching payInner; any other type yields an empty
        // request object.
        if(payType == WX_PAY) {
            reqData.put("appId", WeiXinSDK.APP_ID);
            reqData.put("infullType", 39);
        } else if(payType == ALI_PAY) {
            reqData.put("appId", AliSDK.APP_ID);
            reqData.put("infullType", 63);
        }
        return Promise.Resolve(reqData);
    }

    @Override
    protected void payInner(int payType, final String productId, final String orderId, JSONObject reqData) {
        // Any type other than WX_PAY or ALI_PAY resolves the pay promise with an error result.
        if(payType == WX_PAY) {
            WeiXinSDK.pay(reqData);
        } else if(payType == ALI_PAY) {
            AliSDK.pay(reqData);
        } else
            onPayError("支付类型错误");
    }
}
