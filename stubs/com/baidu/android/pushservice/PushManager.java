// Stand-in for the Baidu Cloud Push SDK (com.baidu.android.pushservice): registers nothing and
// receives no message.
package com.baidu.android.pushservice;

import android.content.Context;

public class PushManager {

	public static void startWork(Context context, int loginType, String apiKey) {
	}

	public static void setNotificationBuilder(Context context, int id, CustomPushNotificationBuilder builder) {
	}
}
