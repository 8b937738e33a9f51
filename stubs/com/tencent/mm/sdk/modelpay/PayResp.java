// Stand-in for the WeChat SDK (com.tencent.mm.sdk): WeChat's answer to a PayReq.
package com.tencent.mm.sdk.modelpay;

import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseResp;

public class PayResp extends BaseResp {

	private static final String KEY_PREPAY_ID = "wx_pay_prepayid";

	/**
	 * The real PayResp also has returnKey and extData.
	 */
	public String prepayId;

	public PayResp() {
	}

	public PayResp(Bundle bundle) {
		fromBundle(bundle);
	}

	@Override
	public int getType() {
		return 5;
	}

	@Override
	public void toBundle(Bundle bundle) {
		super.toBundle(bundle);
		bundle.putString(KEY_PREPAY_ID, prepayId);
	}

	@Override
	public void fromBundle(Bundle bundle) {
		super.fromBundle(bundle);
		prepayId = bundle.getString(KEY_PREPAY_ID);
	}
}
