// Stand-in for the WeChat SDK (com.tencent.mm.sdk): makes the app's IWXAPI, which answers as an
// installed WeChat (StandInWXAPI).
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public class WXAPIFactory {

	public static IWXAPI createWXAPI(Context context, String appId) {
		return new StandInWXAPI(context);
	}

	/**
	 * Ignores appId, checkSignature; WeChat's SDK uses both.
	 */
	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new StandInWXAPI(context);
	}
}
