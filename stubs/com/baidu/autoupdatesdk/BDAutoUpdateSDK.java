// Stand-in for the Baidu Auto Update SDK (com.baidu.autoupdatesdk): there is never an update. The
// check ends with onCheckComplete() posted to the main looper, never called inline.
package com.baidu.autoupdatesdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class BDAutoUpdateSDK {

	public static void uiUpdateAction(Context context, final UICheckUpdateCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onCheckComplete();
			}
		});
	}
}
