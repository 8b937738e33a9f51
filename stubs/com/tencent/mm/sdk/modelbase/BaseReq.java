// Stand-in for the WeChat SDK (com.tencent.mm.sdk): a request the app sends to WeChat.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {

	/** 由应用自定，原样带回应答 */
	public String transaction;
}
