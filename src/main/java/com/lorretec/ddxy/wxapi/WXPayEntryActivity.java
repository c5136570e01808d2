package com.lorretec.ddxy.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lorretec.ddxy.sdk.WeiXinSDK;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * WeChat answers a pay request by starting this activity. Needs WeiXinSDK.Init to have run first,
 * because GetWXAPI returns null until then.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler
{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WeiXinSDK.GetWXAPI().handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		WeiXinSDK.GetWXAPI().handleIntent(getIntent(), this);
	}

	@Override
	public void onReq(BaseReq req) {
		System.out.println("WXPayEntryActivity  onReq(BaseReq req)  type -----" + req.getType());
	}

	@Override
	public void onResp(BaseResp resp) {

		System.out.println("WXPayEntryActivity   onResp  resp.errCode=" + resp.errCode);

		if (resp.errCode == BaseResp.ErrCode.ERR_OK)
		{
			WeiXinSDK.onPaySucc();
		}
		else
		{
			WeiXinSDK.onPayError(resp.errStr != null ? resp.errStr : "支付失败:" + resp.errCode);
		}

		// The activity exists only to receive one callback and closes after each response.
		finish();
	}


}
