/*
 * Receives callbacks from WeChat: on creation or on a new intent, it hands the intent to the
 * shared IWXAPI from WeiXinSDK, which then calls onReq or onResp. Requests from WeChat are only
 * logged. Responses are routed to login or share handling in WeiXinSDK, and the activity then
 * finishes.
 */
package com.lorretec.ddxy.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lorretec.ddxy.sdk.WeiXinSDK;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler
{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WeiXinSDK.GetWXAPI().handleIntent(getIntent(), this);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent makes getIntent return the new one; otherwise the intent
		// that first started the activity would be handled again.
		setIntent(intent);
		WeiXinSDK.GetWXAPI().handleIntent(getIntent(), this);
	}
	
	@Override
	public void onReq(BaseReq req) {
		
		switch (req.getType()) {
			case ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX:
				System.out.println("WXEntryActivity  COMMAND_GETMESSAGE_FROM_WX-----");
				break;
			case ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX:
				System.out.println("WXEntryActivity  COMMAND_SHOWMESSAGE_FROM_WX-----");
				break;
			default:
				System.out.println("WXEntryActivity  onReq(BaseReq req)  unknow type -----" + req.getType());
				break;
		}
	}

	@Override
	public void onResp(BaseResp resp) {
		
		System.out.println("WXEntryActivity   onResp  resp.errCode=" + resp.errCode);
		
		// Auth responses go to LoginCallback; every other response type goes to ShareCallback.
		if(resp.getType() == ConstantsAPI.COMMAND_SENDAUTH)
		{
			WeiXinSDK.LoginCallback(resp);
		}
		else
		{
			WeiXinSDK.ShareCallback(resp);
		}
		
		// Closes once the response has been dispatched, so the app's earlier screen comes back.
		finish();
	}


}
