// Stand-in for the Baidu Frontia SDK (com.baidu.frontia): initialising does nothing.
package com.baidu.frontia;

import android.content.Context;

public class FrontiaApplication {

	public static boolean initFrontiaApplication(Context context) {
		return true;
	}
}
