package com.lorretec.ddxy.wxapi;

import com.lorretec.ddxy.sdk.WeiXinSDK;
import com.tencent.mm.opensdk.modelbase.BaseResp;

/**
 * WeChat answers a pay request by starting this activity; the intent is handled as in
 * WXEntryActivity, and the answer goes to the pay callbacks.
 */
public class WXPayEntryActivity extends WXEntryActivity
{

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
