// Stand-in for the WeChat SDK (com.tencent.mm.sdk): sign-in with WeChat.
package com.tencent.mm.sdk.modelmsg;

import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public final class SendAuth {

	private SendAuth() {
	}

	public static class Req extends BaseReq {
		public String scope;
		public String state;
	}

	public static class Resp extends BaseResp {

		private static final String KEY_CODE = "wx_auth_code";
		private static final String KEY_STATE = "wx_auth_state";

		/** 授权码，换取 access_token 用 */
		public String code;
		/**
		 * The real Resp also carries url, lang and country; these are absent here.
		 */
		public String state;

		public Resp() {
		}

		public Resp(Bundle bundle) {
			fromBundle(bundle);
		}

		@Override
		public int getType() {
			return 1;
		}

		@Override
		public void toBundle(Bundle bundle) {
			super.toBundle(bundle);
			bundle.putString(KEY_CODE, code);
			bundle.putString(KEY_STATE, state);
		}

		@Override
		public void fromBundle(Bundle bundle) {
			super.fromBundle(bundle);
			code = bundle.getString(KEY_CODE);
			state = bundle.getString(KEY_STATE);
		}
	}
}
