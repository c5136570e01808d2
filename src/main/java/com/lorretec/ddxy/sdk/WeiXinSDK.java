/*
 * Wraps the WeChat open SDK for login, web and image sharing, and payment. The API handle, host
 * activity and AgentLogic listener live in static fields, so Init must run before any other call.
 * Requests go out through m_wxApi.sendReq, and their answers arrive later through WXEntryActivity,
 * which passes them to LoginCallback or ShareCallback; outcomes are reported to AgentLogic. During
 * a login, m_bSafeLogin and m_iLoginTime let onResume arm a timeout and let LoginResult deliver at
 * most one real result per attempt.
 */
package com.lorretec.ddxy.sdk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;

public class WeiXinSDK {
	private static final String TAG = "WeiXinSDK";
	static final String APP_ID = "YOUR_WX_APP_ID";
	private static AgentLogic mAgentLogic = null;
	private static Activity mActivity = null;
	private static IWXAPI m_wxApi;
	
	/**
	 * Counts Login attempts; each timeout timer captures the value current when it was armed and
	 * compares it when it fires.
	 */
	private static int m_iLoginTime = 0;
	/**
	 * True from a Login request until LoginResult handles its first result; onResume arms a timer
	 * only while it is set.
	 */
	private static boolean m_bSafeLogin = false;
	
	public static void Init(Activity activity , AgentLogic agent)
	{
		mActivity = activity;
		mAgentLogic = agent;
		// GetWXAPI hands this handle to WXEntryActivity, so Init must have run before WeChat calls
		// back into the app.
		m_wxApi = WXAPIFactory.createWXAPI(mActivity, APP_ID);
		m_wxApi.registerApp(APP_ID);
	}
	
	public static void onResume()
	{
		if(m_bSafeLogin)
		{
			// if no login response arrives within 4s after returning, report a timeout
			final int iTag = m_iLoginTime;
			Log.i(TAG, "WXSafeLogin.OnResume iTag=" + iTag);
			// Bound to the main looper, so the check and LoginResult run on the UI thread, the
			// same thread as the WXEntryActivity callbacks that also clear m_bSafeLogin.
			Handler h = new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case 1:
						// Each Login bumps m_iLoginTime, so a timer armed for an earlier attempt
						// finds a different value and stays silent, as does one whose attempt
						// already has its result.
						if (iTag == m_iLoginTime && m_bSafeLogin) {
							LoginResult(BaseResp.ErrCode.ERR_COMM, "登录超时");
						}
						Log.i(TAG, "WXSafeLogin.OnResume iTag=" + iTag
								+ "; m_iLoginTime=" + m_iLoginTime);
						break;
					default:
						break;
					}
				}
			};
			// Example: Login raised m_iLoginTime to 3 and the app resumes, so the timer keeps iTag
			// 3. If no new Login ran and no result cleared the flag after 4000 ms, LoginResult
			// reports ERR_COMM with a timeout message.
			h.sendEmptyMessageDelayed(1, 4000);
		}
	}
	
	public static IWXAPI GetWXAPI()
	{
		return m_wxApi;
	}
	
	public static void Login() {
		
		// These checks run before the flag and counter change, so a rejected attempt reports
		// straight through SendLoginResult and leaves nothing pending for onResume to time out.
		if (!m_wxApi.isWXAppInstalled()) {
			SendLoginResult(BaseResp.ErrCode.ERR_COMM, "未安装微信客户端");
			return;
		} else if (m_wxApi.getWXAppSupportAPI() <= 0x22010003 ){
			SendLoginResult(BaseResp.ErrCode.ERR_COMM, "微版本过低");
			return;
		}
		
		// Set before sendReq so that a response or a resume after switching to WeChat finds the
		// login pending. The increment makes timers armed for earlier attempts stay silent.
		m_bSafeLogin = true;
		m_iLoginTime++;
		final SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		req.state = "wechat_sdk_pokercity";
		m_wxApi.sendReq(req);
	}

	public static void LoginCallback(BaseResp resp)
	{
		// ERR_USER_CANCEL is answered before the cast below, so only other responses are treated
		// as SendAuth.Resp.
		if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL)
		{
			LoginResult(resp.errCode, "请先微信授权");
		}
		else
		{
			SendAuth.Resp sresp = (SendAuth.Resp)resp;
			String strCode = sresp.code;
			
			Log.i(TAG, "WXEntryActivity  Auth onResp  errorcode=" + sresp.errCode);
	        Log.i(TAG, "WXEntryActivity  Auth onResp code=" + strCode);
	        
	        // When no auth code came back, an error text takes its place, so LoginResult always
	        // receives a non-null string.
	        if (strCode == null)
	        {
	        	if(sresp.errCode == BaseResp.ErrCode.ERR_AUTH_DENIED)
	        		strCode = "请先微信授权";
	        	else
	        		strCode = "未知错误";
	        }
	        
			// ERR_OK here makes SendLoginResult treat strCode as the auth code; any other code
			// makes it an error message.
			LoginResult(sresp.errCode, strCode);
		}
	}
	
	/**
	 * Only the first result after a Login carries its real code and clears the flag; any later
	 * one is reported as a generic failure.
	 */
	public static void LoginResult(int errCode, String strCode) {
		if (m_bSafeLogin) {
			m_bSafeLogin = false;
			Log.i(TAG, "WXSafeLogin once time=" + m_iLoginTime);
			SendLoginResult(errCode, strCode);
		} else {
			Log.i(TAG, "WXSafeLogin err time=" + m_iLoginTime);
			SendLoginResult(BaseResp.ErrCode.ERR_COMM, "未知错误");
		}
	}

	public static void SendLoginResult(int errCode, String strCode) {

		 // On success, strCode is wrapped as {"code": strCode} for onLoginSucc; otherwise it goes
		 // to onLoginError unchanged.
		 if (errCode == BaseResp.ErrCode.ERR_OK)
		 {
			 JSONObject jo = new JSONObject();
			 jo.put("code", strCode);
			 
			 mAgentLogic.onLoginSucc(null, null, jo);
		 }
		 else
		 {
			mAgentLogic.onLoginError(strCode);
		 }
	}
	
	public static void Share(boolean bZone ,String strTitle,String strDesc,String strURL)
	{
		// Timeline sharing needs a minimum SDK level. Below it the listener is still called, with
		// null, so the caller gets an answer even though nothing was sent.
		if (bZone && m_wxApi.getWXAppSupportAPI() < Build.TIMELINE_SUPPORTED_SDK_INT)
		{
			Toast.makeText(mActivity,"微信版本过低,不支持朋友圈分享", Toast.LENGTH_SHORT).show();
			mAgentLogic.onWXShareCallback(null);
			return;
		}
		

        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = strURL;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = strTitle;
        msg.description = strDesc;
        // The thumbnail comes from a drawable named icon_72x72, looked up by name at run time in
        // the app's own package.
        Bitmap thumb = BitmapFactory.decodeResource(mActivity.getResources(), mActivity.getResources().getIdentifier("icon_72x72","drawable",mActivity.getPackageName()));
        msg.thumbData = Util.bmpToByteArray(Util.imageZoom(thumb,30), true);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // Builds "circle&&webpage" or "chat&&webpage". The response echoes this in its transaction
        // field, and ShareCallback forwards that value so the listener can tell which share
        // answered.
        req.transaction = (bZone?"circle":"chat") + "&&" + "webpage";
        req.message = msg;
        req.scene = bZone?SendMessageToWX.Req.WXSceneTimeline:SendMessageToWX.Req.WXSceneSession;
        boolean bSendOk =  m_wxApi.sendReq(req);

        Log.i(TAG, "Share bSendOk=" + bSendOk +",thumbData=" + msg.thumbData.length);
	}

	public static void ShareImg(boolean bZone ,String strImagePath,int iWidth,int iHeight)
	{
		Log.i(TAG, "WXEntryActivity[" + strImagePath +  "]");
		
        File file = new File(strImagePath);
        // A missing path and an undecodable file both end in onWXShareCallback(null); only the
        // toast suffix [0] or [1] tells them apart.
        if(!(file.isFile() && file.exists()))
        {
        	Toast.makeText(mActivity,"图片不存在[0]", Toast.LENGTH_SHORT).show();
			mAgentLogic.onWXShareCallback(null);
            return;
        }

        Bitmap bmp = BitmapFactory.decodeFile(strImagePath);
        if (null == bmp)
        {
            Log.e("WXEntryActivity", "BitmapFactory.decodeFile " + strImagePath + " Failed!");
        	Toast.makeText(mActivity,"图片不存在[1]", Toast.LENGTH_SHORT).show();
			mAgentLogic.onWXShareCallback(null);
            return;
        }
        
        WXImageObject imgObj = new WXImageObject(bmp);
        
        Log.i(TAG, "WXEntryActivity + " + strImagePath + bZone + iWidth + iHeight);

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;
        

        // createScaledBitmap returns the source itself when the size already matches. In that case
        // bmp must not be recycled, because thumbBmp is still used below.
        Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp,iWidth,iHeight, true);
        
        if (thumbBmp != bmp) {
             bmp.recycle();
        }
        
        msg.thumbData = Util.bmpToByteArray(Util.imageZoom(thumbBmp,30), true);

        Log.i(TAG, "shareimg msg.thumbData len is " + msg.thumbData.length);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // Same transaction scheme as Share, with "img" in place of "webpage", e.g. "chat&&img".
        req.transaction = (bZone?"circle":"chat") + "&&" + "img";   
        req.message = msg;
        req.scene = bZone?SendMessageToWX.Req.WXSceneTimeline:SendMessageToWX.Req.WXSceneSession;
        m_wxApi.sendReq(req);
	}
	
	public static void ShareCallback(BaseResp resp)
	{
		JSONObject jo = new JSONObject();
		// Every branch sends type "wx" and the echoed transaction; result is 0 only for ERR_OK and
		// 1 for cancel, denial and any other code.
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			Log.i(TAG, "WXEntryActivity   onResp  ERR_OK");
			jo.put("result", 0);
			jo.put("type", "wx");
			jo.put("transaction", resp.transaction);
			mAgentLogic.onWXShareCallback(jo);
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			Log.i(TAG, "WXEntryActivity   onResp  ERR_USER_CANCEL");
			jo.put("result", 1);
			jo.put("type", "wx");
			jo.put("transaction", resp.transaction);
			mAgentLogic.onWXShareCallback(jo);
			break;
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			Log.i(TAG, "WXEntryActivity   onResp  ERR_AUTH_DENIED");
			jo.put("result", 1);
			jo.put("type", "wx");
			jo.put("transaction", resp.transaction);
			mAgentLogic.onWXShareCallback(jo);
			break;
		default:
			Log.i(TAG, "WXEntryActivity   onResp  unknow");
			jo.put("result", 1);
			jo.put("type", "wx");
			jo.put("transaction", resp.transaction);
			mAgentLogic.onWXShareCallback(jo);
			break;
		}
	}
	
	/**
	 * Each PayReq field is copied from the matching key in jo, so jo must carry appid, partnerid,
	 * prepayid, package, noncestr, timestamp and sign.
	 */
	public static void pay(JSONObject jo)
	{
        // Both checks report through onPayError and return before any request is built.
        if(!m_wxApi.isWXAppInstalled())
        {
        	onPayError("未安装微信");
            return;
        }
        
        if (m_wxApi.getWXAppSupportAPI() < Build.PAY_SUPPORTED_SDK_INT)
        {
        	onPayError("微信版本过低");
            return;
        }

		PayReq req = new PayReq();
		req.appId = jo.getString("appid");
		req.partnerId = jo.getString("partnerid");
		req.prepayId = jo.getString("prepayid");
		req.packageValue = jo.getString("package");
		req.nonceStr = jo.getString("noncestr");
		req.timeStamp = jo.getString("timestamp");
		req.sign = jo.getString("sign");
		m_wxApi.sendReq(req); 
	}
	
	/**
	 * onPaySucc and onPayError only forward to the listener; pay's own checks use onPayError too.
	 */
	public static void onPaySucc()
    {
		mAgentLogic.onPaySucc();
    }

	public static void onPayError(String errMessage)
	{
		mAgentLogic.onPayError(errMessage);
	}
	
}
