// Stand-in for the WeChat SDK (com.tencent.mm.sdk): an IWXAPI that acts as an installed WeChat.
// Each request is answered the way WeChat answers it: the answer goes to the app's own
// <package>.wxapi.WXEntryActivity (a PayReq's to <package>.wxapi.WXPayEntryActivity) in the extras
// of an explicit intent, and handleIntent rebuilds it there and calls onResp.
// Sign-in is always refused; a share succeeds; a payment is not made (the user cancels) unless a
// test has called setPayPaid(true); JumpToBizProfile gets no answer.
package com.tencent.mm.sdk.openapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.modelpay.PayResp;

public class StandInWXAPI implements IWXAPI {

	private static boolean payPaid;

	/** For tests only: whether a PayReq is paid from now on. Unpaid until a test says otherwise. */
	public static void setPayPaid(boolean paid) {
		payPaid = paid;
	}

	/** May be an Activity not yet attached (a field initialiser); used only when a request is sent. */
	private final Context context;

	StandInWXAPI(Context context) {
		this.context = context;
	}

	@Override
	public boolean registerApp(String appId) {
		return true;
	}

	@Override
	public boolean isWXAppInstalled() {
		return true;
	}

	@Override
	public boolean isWXAppSupportAPI() {
		// Fixed true here; the real SDK compares the installed WeChat's supported API level.
		return true;
	}

	@Override
	public boolean sendReq(BaseReq req) {
		// Requests are never validated, so this always returns true, where the real SDK returns
		// false for a request whose checkArgs fails.
		BaseResp resp;
		String entry = ".wxapi.WXEntryActivity";
		if (req instanceof SendAuth.Req) {
			SendAuth.Resp authResp = new SendAuth.Resp();
			authResp.errCode = BaseResp.ErrCode.ERR_AUTH_DENIED;
			authResp.state = ((SendAuth.Req) req).state;
			resp = authResp;
		} else if (req instanceof PayReq) {
			PayResp payResp = new PayResp();
			payResp.errCode = payPaid ? BaseResp.ErrCode.ERR_OK : BaseResp.ErrCode.ERR_USER_CANCEL;
			payResp.prepayId = ((PayReq) req).prepayId;
			resp = payResp;
			entry = ".wxapi.WXPayEntryActivity";
		} else if (req instanceof SendMessageToWX.Req) {
			resp = new SendMessageToWX.Resp();
			resp.errCode = BaseResp.ErrCode.ERR_OK;
		} else {
			// JumpToBizProfile: WeChat shows the profile and answers nothing
			return true;
		}
		resp.transaction = req.transaction;
		Bundle extras = new Bundle();
		resp.toBundle(extras);
		Intent intent = new Intent();
		intent.setClassName(context.getPackageName(), context.getPackageName() + entry);
		intent.putExtras(extras);
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
		return true;
	}

	@Override
	public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
		Bundle extras = intent == null ? null : intent.getExtras();
		if (extras == null || !extras.containsKey(BaseResp.KEY_TYPE)) {
			return false;
		}
		BaseResp resp;
		// the getType() values of SendAuth.Resp, SendMessageToWX.Resp and PayResp
		switch (extras.getInt(BaseResp.KEY_TYPE)) {
			case 1:
				resp = new SendAuth.Resp(extras);
				break;
			case 2:
				resp = new SendMessageToWX.Resp(extras);
				break;
			case 5:
				resp = new PayResp(extras);
				break;
			default:
				return false;
		}
		handler.onResp(resp);
		return true;
	}
}
