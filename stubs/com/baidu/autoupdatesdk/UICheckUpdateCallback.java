// Stand-in for the Baidu Auto Update SDK (com.baidu.autoupdatesdk): told when an update check ends.
package com.baidu.autoupdatesdk;

public interface UICheckUpdateCallback {

	void onCheckComplete();
}
