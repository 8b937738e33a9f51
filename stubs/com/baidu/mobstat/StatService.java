// Stand-in for the Baidu Mobile Statistics SDK (com.baidu.mobstat): collects and sends nothing.
package com.baidu.mobstat;

import android.content.Context;

public class StatService {

	public static void setAppKey(String appKey) {
	}

	public static void setOn(Context context, int flags) {
	}

	public static void setLogSenderDelayed(int delay) {
	}

	public static void setSendLogStrategy(Context context, SendStrategyEnum strategy, int interval) {
	}

	public static void setDebugOn(boolean debugOn) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
