// Stand-in for the WeChat SDK (com.tencent.mm.sdk): WeChat's answer to a request. It travels to the
// app in the extras of an intent (toBundle) and is rebuilt from them.
package com.tencent.mm.sdk.modelbase;

import android.os.Bundle;

public abstract class BaseResp {

	public interface ErrCode {
		int ERR_OK = 0;
		int ERR_USER_CANCEL = -2;
		int ERR_AUTH_DENIED = -4;
	}

	/** The extras key of the answer's type, getType(). */
	public static final String KEY_TYPE = "wx_resp_type";
	private static final String KEY_ERRCODE = "wx_resp_errcode";
	private static final String KEY_TRANSACTION = "wx_resp_transaction";

	/**
	 * Unlike the real BaseResp, there is no errStr or openId.
	 */
	public int errCode;
	public String transaction;

	public abstract int getType();

	public void toBundle(Bundle bundle) {
		bundle.putInt(KEY_TYPE, getType());
		bundle.putInt(KEY_ERRCODE, errCode);
		bundle.putString(KEY_TRANSACTION, transaction);
	}

	public void fromBundle(Bundle bundle) {
		errCode = bundle.getInt(KEY_ERRCODE);
		transaction = bundle.getString(KEY_TRANSACTION);
	}
}
