/*
 * Hosts an Egret native player that loads the game page and carries messages between its
 * JavaScript and the Android side. JavaScript sends JSON commands through the __callNative__
 * interface, and onNativeCmdCall turns each one into a Promise. Its result goes back through
 * __nativeCallback__, tagged with the caller's id. The check_permission command runs a chain:
 * necessary runtime permissions, then optional ones on first run, then the overlay setting, ending
 * in doAfterPermissionRequestFinished, which resolves the stored promise. The game draws prompts
 * through showGameMsgBox and answers them through gamemsgbox_callback, while lifecycle events are
 * passed to SDKLifeMgr.
 */
package com.lorretec.ddxy;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.lorretec.ddxy.sdk.SDKBase;
import com.lorretec.ddxy.sdk.SDKCommon;
import com.lorretec.ddxy.sdk.SDKLifeMgr;
import com.lorretec.ddxy.sdk.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.egret.runtime.launcherInterface.INativePlayer;

public class MainActivity extends Activity {
    private static final String TAG = "MainActivity";
    /**
     * Reported to the game as nativeVersion by getAppInfo.
     */
    private static final int NATIVE_VERSION = 1;

    /**
     * SDK facade from SDKBase.getInstance(). When it is null, SDK commands resolve with null and
     * the back key exits without asking the SDK.
     */
    private SDKBase m_pSDKBase = null;

    private EgretNativeAndroid nativeAndroid;
    private View mSplash = null;

    /**
     * Each request code comes from a fixed string, and masking with 0xffff keeps it in 0..65535.
     * The same codes route both permission results and activity results.
     */
    private final int NECESSARY_REQ = ("RCTT_NECESSARY_REQ").hashCode() & 0xffff;
    private final int OPTIONAL_REQ = ("RCTT_OPTIONAL_REQ").hashCode() & 0xffff;
    private final int FLOAT_REQ = ("RCTT_FLOAT_REQ").hashCode() & 0xffff;
    /**
     * Set when a gathered permission list contains SYSTEM_ALERT_WINDOW, which is not asked through
     * the runtime dialog. It is consumed when the optional step ends.
     */
    private boolean mNeedFloat = false;
    /**
     * Set when the last permission list went to the system dialog, whose empty answer means the
     * dialog was interrupted; clear when nothing was missing and the empty result is fed in here.
     */
    private boolean mPermissionAsked = false;

    public interface GameMsgBoxCallback { void accept(Boolean pClickOK); }
    /**
     * Only one message box callback is pending at a time. A new showGameMsgBox replaces it, and
     * closeGameMsgBox drops it.
     */
    private GameMsgBoxCallback mMessageBoxCallback = null;

    /**
     * Becomes true when the permission chain ends; after that, onActivityResult no longer restarts
     * permission steps.
     */
    private boolean mPermissionFinished = false;
    /**
     * Resolve function of the pending check_permission promise. It is cleared before being called,
     * so it fires at most once.
     */
    private Promise.IResFunc mPermissionFinishedCallback = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "MainActivity onCreate");

        Log.d(TAG, "NECESSARY_REQ=" + NECESSARY_REQ);
        Log.d(TAG, "OPTIONAL_REQ=" + OPTIONAL_REQ);
        Log.d(TAG, "FLOAT_REQ=" + FLOAT_REQ);

        nativeAndroid = new EgretNativeAndroid(this);
        // On failure the activity returns with no content view set, and the game never loads.
        if (!nativeAndroid.checkGlEsVersion()) {
            Toast.makeText(this, "This device does not support OpenGL ES 2.0.", Toast.LENGTH_LONG).show();
            return;
        }

        /**
         * 设置调试模式，发布时请删除或false
         */
        nativeAndroid.config.showFPS = false;
        nativeAndroid.config.fpsLogTime = 30;
        nativeAndroid.config.disableNativeRender = false;
        nativeAndroid.config.clearCache = false;
        nativeAndroid.config.loadingTimeout = 0;

        // Interfaces are registered before initialize(url) starts the player.
        setExternalInterfaces();

        // The is_test_env meta-data flag picks the staging or production page, so AppConfig.init
        // must already have run.
        String url = AppConfig.isTestEnv()?
                "https://staging.example/index.html":
                "https://app.example/index.html";
        if (!nativeAndroid.initialize(url)) {
            Toast.makeText(this, "Initialize native failed.", Toast.LENGTH_LONG).show();
            return;
        }

        setContentView(nativeAndroid.getRootFrameLayout());

        m_pSDKBase = SDKBase.getInstance();
        // onCreateBase receives the activity before the splash is built; onCreate with the saved
        // state runs last, after the content view exists.
        SDKLifeMgr.getInstance().onCreateBase(this);

        if (m_pSDKBase != null) {
            // The splash covers the whole player until JavaScript calls closeSplash.
            mSplash = m_pSDKBase.createSplash();
            FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
            );
            addContentView(mSplash, p);
        }

        SDKLifeMgr.getInstance().onCreate(savedInstanceState);
    }

    /**
     * Appends the SDK's necessary or optional permissions to pl. A null SDK or a null array leaves
     * pl unchanged, and duplicates are not removed.
     */
    private void gatherPermissions(SDKCommon pCommon, List<String> pl, boolean isNecessary){
        if (pCommon == null) {
            return;
        }
        String[] ps = isNecessary?pCommon.necessaryPermissions():pCommon.optionalPermissions();
        if (null != ps){
            pl.addAll(Arrays.asList(ps));
        }
    }

    /**
     * Filters pl down to the permissions not yet granted and asks for them, using reqType as the
     * request code. If nothing is missing, it closes any game box and feeds an empty result into
     * onRequestPermissionsResult, so the chain moves on without a system dialog.
     */
    private void requestPermissionList(final List<String> pl, final int reqType, boolean askNow){
        final List<String> needReqList = new ArrayList<String>();
        for (String p : pl){
            // The overlay permission is only noted here; startCheckFloatPermission handles it
            // later through the settings screen.
            if (p.equals(Manifest.permission.SYSTEM_ALERT_WINDOW)){
                mNeedFloat = true;
            }else{
                if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED){
                    needReqList.add(p);
                }else{
                    Log.d(TAG, "req permissions succ:" + p);
                }
            }
        }
        mPermissionAsked = !needReqList.isEmpty();
        if (needReqList.isEmpty()) {
            closeGameMsgBox();
            onRequestPermissionsResult(reqType, new String[]{}, new int[]{});
        }else{
            // Optional requests and repeated necessary requests go straight to the system dialog.
            // A first necessary request is preceded by an explanation box with no cancel button,
            // and its answer is ignored.
            if (askNow == false || reqType == OPTIONAL_REQ){
                ActivityCompat.requestPermissions(this, needReqList.toArray(new String[]{}), reqType);
            }else {
                showGameMsgBox("申请权限", "游戏运行需要一些权限，请在权限申请弹框中允许", false, "确定", new GameMsgBoxCallback() {
                    @Override
                    public void accept(Boolean pClickOK) {
                        ActivityCompat.requestPermissions(MainActivity.this, needReqList.toArray(new String[]{}), reqType);
                    }
                });
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void startCheckNecessaryPermissions(boolean askNow){
        // Storage and network are always on the list, plus whatever the SDK reports as necessary.
        List<String> pl = new ArrayList<String>();
        pl.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        pl.add(Manifest.permission.INTERNET);
        gatherPermissions(m_pSDKBase, pl, true);
        requestPermissionList(pl, NECESSARY_REQ, askNow);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void startCheckOptionalPermissions(){
        List<String> pl = new ArrayList<String>();
        gatherPermissions(m_pSDKBase, pl, false);
        requestPermissionList(pl, OPTIONAL_REQ, false);
    }

    /**
     * Sends the player to the system settings screen for the overlay right unless it is already
     * granted, the device is below Android M, or the player declined earlier. Every branch ends in
     * doAfterPermissionRequestFinished, either directly or via onActivityResult with FLOAT_REQ.
     */
    private void startCheckFloatPermission(){
        if (SDKCommon.getSharedPref().getBoolean("need_req_float", true)) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                if (Settings.canDrawOverlays(this)) {
                    doAfterPermissionRequestFinished();
                }else{
                    showGameMsgBox("申请权限", "允许游戏显示悬浮窗？\n(在系统设置中开启权限)", true, "确定", new GameMsgBoxCallback() {
                        @Override
                        public void accept(Boolean pClickOK) {
                            if (pClickOK){
                                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                                startActivityForResult(intent, FLOAT_REQ);
                            }else{
                                // Declining is stored in need_req_float, so this box does not
                                // appear again on later runs.
                                SDKCommon.getSharedPref().edit().putBoolean("need_req_float", false).apply();
                                doAfterPermissionRequestFinished();
                            }
                        }
                    });
                }
            } else {
                doAfterPermissionRequestFinished();
            }
        }else{
            doAfterPermissionRequestFinished();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Also called directly with empty arrays, from requestPermissionList and from its own
        // necessary branch, so the loops may run zero times.
        Log.d(TAG, "onRequestPermissionsResult:" + requestCode);
        if (requestCode == NECESSARY_REQ) {
            // An interrupted system dialog answers with empty arrays, which grant nothing.
            if (permissions.length == 0 && mPermissionAsked) {
                showNoPermissionError("");
                return;
            }
            for (int i = 0; i < permissions.length; i++) {
                // The first denied necessary permission stops the chain. The error box sends the
                // player to the app settings, and returning from there reruns the necessary check
                // via onActivityResult.
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "!!!permission denied now:" + permissions[i]);
                    showNoPermissionError(permissions[i]);
                    return;
                }else{
                    Log.d(TAG, "!!!permission get now:" + permissions[i]);
                }
            }

            // The flag is cleared before asking, so optional permissions are requested at most
            // once. Later runs skip straight to the optional result handling with empty arrays.
            if (SDKCommon.getSharedPref().getBoolean("need_req_optional", true)) {
                SDKCommon.getSharedPref().edit().putBoolean("need_req_optional", false).apply();
                startCheckOptionalPermissions();
            }else{
                onRequestPermissionsResult(OPTIONAL_REQ, new String[]{}, new int[]{});
            }
        }else if (requestCode == OPTIONAL_REQ) {
            // Optional denials are only logged and never block the game.
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "permission denied now:" + permissions[i]);
                } else {
                    Log.d(TAG, "permission get now:" + permissions[i]);
                }
            }

            // mNeedFloat is reset once the overlay step starts, so a later chain sees it only if a
            // list sets it again.
            if (mNeedFloat) {
                startCheckFloatPermission();
                mNeedFloat = false;
            } else {
                doAfterPermissionRequestFinished();
            }
        }
    }

    /**
     * Uses NECESSARY_REQ as the activity request code, so coming back from settings restarts the
     * necessary permission check.
     */
    private void showNoPermissionError(String p){
        showGameMsgBox("权限不足", permissionDescribe(p) + "获取失败，请开启权限后再试", false, "去设置",
                new GameMsgBoxCallback() {
                    @Override
                    public void accept(Boolean pClickOK) {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.parse("package:" + getPackageName()));
                            startActivityForResult(intent, NECESSARY_REQ);
                    }
                });
    }

    /**
     * Maps a permission to a user-facing label by group. Any permission not listed, including ones
     * the SDK adds, gets the generic fallback label.
     */
    private String permissionDescribe(String p){
        switch (p){
            case Manifest.permission.READ_EXTERNAL_STORAGE:
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                return  "存储权限";

            case Manifest.permission.ACCESS_FINE_LOCATION:
            case Manifest.permission.ACCESS_COARSE_LOCATION:
                return  "定位权限";

            case Manifest.permission.READ_PHONE_STATE:
            case Manifest.permission.CALL_PHONE:
            case Manifest.permission.READ_CALL_LOG:
            case Manifest.permission.WRITE_CALL_LOG:
            case "com.android.voicemail.permission.ADD_VOICEMAIL":
            case Manifest.permission.USE_SIP:
            case Manifest.permission.PROCESS_OUTGOING_CALLS:
                return "手机信息访问权限";

            case Manifest.permission.SEND_SMS:
            case Manifest.permission.RECEIVE_SMS:
            case Manifest.permission.READ_SMS:
            case Manifest.permission.RECEIVE_WAP_PUSH:
            case Manifest.permission.RECEIVE_MMS:
                return "短信访问权限";

            case Manifest.permission.RECORD_AUDIO:
                return "录音权限";

            case Manifest.permission.READ_CALENDAR:
            case Manifest.permission.WRITE_CALENDAR:
                return "日历访问权限";

            case Manifest.permission.CAMERA:
                return "相机访问权限";

            case Manifest.permission.READ_CONTACTS:
            case Manifest.permission.WRITE_CONTACTS:
            case Manifest.permission.GET_ACCOUNTS:
                return "联系人访问权限";

            case Manifest.permission.INTERNET:
                return "网络权限";

            default:
                return "必要权限";
        }
    }

    /**
     * Ends the permission chain: marks it finished, notifies SDKLifeMgr, then resolves the pending
     * check_permission promise with null if one is stored.
     */
    private void doAfterPermissionRequestFinished(){
        mPermissionFinished = true;
        SDKLifeMgr.getInstance().onPermissionReqFinish();
        if (mPermissionFinishedCallback != null){
            Promise.IResFunc tmp = mPermissionFinishedCallback;
            mPermissionFinishedCallback = null;
            tmp.accept(null);
        }
    }

    /**
     * The game's JavaScript renders the box from the title, text, cancelable and acceptString
     * fields, and the answer arrives later through gamemsgbox_callback.
     */
    public void showGameMsgBox(String title, String message, boolean haveCancel, String acceptString, GameMsgBoxCallback cb)
    {
        Log.d(TAG, "showGameMsgBox:" + message);
        mMessageBoxCallback = cb;
        JSONObject pParam = new JSONObject();
        pParam.put("title", title);
        pParam.put("text", message);
        pParam.put("cancelable", haveCancel);
        pParam.put("acceptString", acceptString);

        sendToJS("showGameMsgBox", pParam);
    }

    public void closeGameMsgBox()
    {
        Log.d(TAG, "closeGameMsgBox");
        mMessageBoxCallback = null;
        sendToJS("closeGameMsgBox", null);
    }

    /**
     * Clears the stored callback before invoking it, so the callback can open another box without
     * its new callback being wiped. An answer with nothing pending is only logged.
     */
    public void receiveGameMsgBoxCallback(boolean pClickOK){
        Log.d(TAG, "receiveGameMsgBoxCallback:" + pClickOK);
        if (mMessageBoxCallback != null){
            GameMsgBoxCallback tmp = mMessageBoxCallback;
            mMessageBoxCallback = null;
            tmp.accept(pClickOK);
        }else{
            Log.d(TAG , "mMessageBoxCallback is null");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        SDKLifeMgr.getInstance().onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");

        SDKLifeMgr.getInstance().onPause();

        // The player is paused after the SDK is told, and onResume resumes them in the same order.
        nativeAndroid.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");

        SDKLifeMgr.getInstance().onResume();

        nativeAndroid.resume();
    }

    @Override
    protected void onStart() {
        super.onStart();

        Log.d(TAG, "onStart");
        SDKLifeMgr.getInstance().onStart();

        // firstStart is cleared on every onStart, so the test-environment toast shows only on the
        // first start of this activity instance.
        if (firstStart && AppConfig.isTestEnv()) {
            Toast.makeText(this, "当前配置为测试环境", Toast.LENGTH_LONG).show();
        }
        firstStart = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        Log.d(TAG, "onStop");

        SDKLifeMgr.getInstance().onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        Log.d(TAG, "onRestart");

        SDKLifeMgr.getInstance().onRestart();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult:" + requestCode);
        // Permission steps react to returns from settings only while the chain is running and on
        // Android M or later. Returning from the overlay screen finishes the chain whether or not
        // the right was granted.
        if (!mPermissionFinished && Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (requestCode == NECESSARY_REQ) {
                startCheckNecessaryPermissions(false);
            } else if (requestCode == FLOAT_REQ) {
                doAfterPermissionRequestFinished();
            }
        }

        // Every result, including the permission ones, is still passed to the SDK.
        SDKLifeMgr.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(TAG, "onNewIntent");

        SDKLifeMgr.getInstance().onNewIntent(intent);
    }


    private boolean firstStart = true;
    /**
     * Time in milliseconds of the last unconfirmed back press, with 0 meaning none.
     */
    private long _lastClickBack = 0;

    private void setExternalInterfaces(){
        nativeAndroid.setExternalInterface("__callNative__", new INativePlayer.INativeInterface(){
            @Override
            public void callback(String pMessage){
                try {
                    // The expected message shape is {id, cmd, params}. A missing id reads as 0,
                    // and the id is echoed back so JavaScript can match the reply.
                    JSONObject pJson = JSONObject.parseObject(pMessage);
                    final int id = pJson.getIntValue("id");
                    String cmd = pJson.getString("cmd");
                    JSONObject pParams = pJson.getJSONObject("params");
                    onNativeCmdCall(cmd, pParams).Then(new Promise.INext() {
                        @Override
                        public Object accept(Object param) {
                            // Results are normalized to a JSON object or null. A JSONObject is
                            // sent as is, and anything else is wrapped, so resolving with the
                            // string abc sends an object whose value field is abc.
                            JSONObject pRet = param == null?null:
                                (param instanceof JSONObject?(JSONObject)param:new JSONObject());
                            if (!(param == null || param instanceof JSONObject)){
                                pRet.put("value", param);
                            }

                            callbackNative(id, pRet);
                            return null;
                        }
                    });
                }catch (JSONException e){
                    // Malformed input is logged and no reply is sent, so the JavaScript caller
                    // gets no callback for it.
                    e.printStackTrace();
                    Log.e(TAG, "__callNative__ message is not json!!!");
                }
            }
        });

        nativeAndroid.setExternalInterface("closeSplash", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                // The null check makes repeated closeSplash calls do nothing; once removed, the
                // splash stays gone for the activity's lifetime.
                if (mSplash != null) {
                    ((ViewGroup)mSplash.getParent()).removeView(mSplash);
                    mSplash = null;
                }
            }
        });

        nativeAndroid.setExternalInterface("gamemsgbox_callback", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                // The message must be JSON with a clickOK field, and a missing field reads as
                // false.
                boolean OK = JSONObject.parseObject(message).getBooleanValue("clickOK");
                receiveGameMsgBoxCallback(OK);
            }
        });
    }

    /**
     * Commands the activity handles itself are matched first. The rest go to the SDK when one
     * exists; otherwise they resolve with null.
     */
    public Promise onNativeCmdCall(String pCmd, JSONObject pParams){
        switch (pCmd){
            case "check_permission":
                return new Promise(new Promise.IRun() {
                    @Override
                    public void run(Promise.IResFunc resolve, Promise.IResFunc reject) {
                        // The resolve is stored, not called here; doAfterPermissionRequestFinished
                        // calls it when the chain ends. Below Android M, runtime permissions do
                        // not apply, so the chain ends at once.
                        mPermissionFinishedCallback = resolve;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            startCheckNecessaryPermissions(true);
                        }else{
                            doAfterPermissionRequestFinished();
                        }
                    }
                });

            case "getAppInfo":
                return new Promise(new Promise.IRun() {
                    @Override
                    public void run(Promise.IResFunc resolve, Promise.IResFunc reject) {
                        JSONObject pRet = new JSONObject();
                        pRet.put("agentId", AppConfig.agentID());
                        pRet.put("infullType", AppConfig.infullType());
                        pRet.put("os", "android " + android.os.Build.VERSION.RELEASE);
                        pRet.put("mac", Util.getMac(MainActivity.this));
                        pRet.put("testMode", AppConfig.isTestEnv());
                        pRet.put("nativeVersion", NATIVE_VERSION);
                        resolve.accept(pRet);
                    }
                });

            case "getFirstName":
                // Uses the SDK's name via firstName(), not AppConfig.firstName.
                return Promise.Resolve(firstName());

            case "sendGameEvent":
                // pParams must hold event and params and must not be null here.
                SDKLifeMgr.getInstance().onGameEvent(pParams.getString("event"), pParams.getJSONObject("params"));
                return Promise.Resolve(null);
        }

        if (m_pSDKBase != null) {
            switch (pCmd) {
                case "sdkLogin":
                    int iLoginSubType = pParams.getIntValue("iLoginSubType");
                    // relogin true selects the SDK's relogin path with the same sub-type.
                    if (pParams.getBooleanValue("relogin")){
                        return m_pSDKBase.relogin(iLoginSubType);
                    }
                    return m_pSDKBase.login(iLoginSubType);

                case "logout":
                    return m_pSDKBase.onLogout();

                case "getPrepayParam":{
                    int payType = pParams.getIntValue("payType");
                    String productId = pParams.getString("productId");
                    String productName = pParams.getString("productName");
                    Log.d(TAG, "getPrepayParam:" + productId + ", payType:" + payType + ", productName:" + productName);
                    return m_pSDKBase.getPrepayParam(payType, productId, productName);
                }

                case "sdkPay":{
                    int payType = pParams.getIntValue("payType");
                    String productId = pParams.getString("productId");
                    String orderId = pParams.getString("orderId");
                    JSONObject extraInfo = pParams.getJSONObject("extra");
                    Log.d(TAG, "sdkPay:" + productId + ", payType:" + payType + ", orderId:" + orderId +
                            ", extraInfo:" + extraInfo);
                    return m_pSDKBase.pay(payType, productId, orderId, extraInfo);
                }

                case "askExit":
                    return m_pSDKBase.onAskExit();

                default:
                    // Any command not named above is passed unchanged to the SDK's generic
                    // handler.
                    return m_pSDKBase.sdkCommand(pCmd, pParams);
            }
        }

        return Promise.Resolve(null);
    }

    /**
     * Wraps a result as {id, params} for __nativeCallback__, and a null pRet is put as params.
     */
    public void callbackNative(int id, JSONObject pRet){
        JSONObject pWrapRet = new JSONObject();
        pWrapRet.put("id", id);
        pWrapRet.put("params", pRet);

        nativeAndroid.callExternalInterface("__nativeCallback__", pWrapRet.toString());
    }

    public String firstName(){
        if (m_pSDKBase != null){
            return m_pSDKBase.firstName();
        }
        return "";
    }

    public void sendToJS(String pType, JSONObject pMsg){
        // A null message is sent as an empty string, which is how closeGameMsgBox sends its call.
        nativeAndroid.callExternalInterface(pType, pMsg==null?"":pMsg.toString());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back needs two presses within 2000 ms. A press at 10000 stores the time, and one at
        // 11500 sees a gap of 1500 and goes on to exit. One at 12500 would instead store 12500 and
        // show the hint again.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            long curTime = System.currentTimeMillis();
            if(curTime - _lastClickBack <= 2000){
                _lastClickBack = 0;
                if (m_pSDKBase == null){
                    doExit();
                }else {
                    m_pSDKBase.onAskExit().Then(new Promise.INext() {
                        @Override
                        public Object accept(Object param) {
                            // The SDK's answer is read as a Boolean; only false leads to doExit,
                            // and true leaves the game running here.
                            if (!(Boolean)param){
                                doExit();
                            }
                            return null;
                        }
                    });

                }
            }
            else{
                _lastClickBack = curTime;
                Toast.makeText(this, "再按一次退出游戏", Toast.LENGTH_SHORT).show();
            }
            // Back is always consumed, so the default finish-on-back never runs.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void doExit(){
        // Stops the Egret game before finishing the activity.
        nativeAndroid.exitGame();
        finish();
    }
}
