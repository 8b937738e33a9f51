// Stand-in for the WeChat SDK (com.tencent.mm.sdk): opening an official account's profile in
// WeChat. WeChat sends no answer to it.
package com.tencent.mm.sdk.modelbiz;

import com.tencent.mm.sdk.modelbase.BaseReq;

public final class JumpToBizProfile {

	private JumpToBizProfile() {
	}

	public static class Req extends BaseReq {

		public int profileType;
		public String toUserName;
		public String extMsg;

		public boolean checkArgs() {
			return toUserName != null && toUserName.length() > 0;
		}
	}
}
