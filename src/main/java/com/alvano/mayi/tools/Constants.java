package com.alvano.mayi.tools;

/**
 * Keys of the outside services. The values are placeholders.
 */
public class Constants {

	/** 微信 AppID */
	public static final String APP_ID = "wx0000000000000000";

	/** 微信 AppSecret */
	public static final String APP_Secret = "00000000000000000000000000000000";

	/** 百度推送 API Key */
	public static final String PUSH_APP_KEY = "push-app-key";

	/** 百度统计 AppKey */
	public static final String COUNT_APP_KEY = "count-app-key";

	/** 意见反馈使用的令牌；为null时请求不带令牌 */
	public static final String token = null;
}
