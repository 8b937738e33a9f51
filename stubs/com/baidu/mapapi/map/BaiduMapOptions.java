// Stand-in for the Baidu Map SDK (com.baidu.mapapi.map): the options of a map fragment. This
// stand-in draws no map, so they change nothing.
package com.baidu.mapapi.map;

public class BaiduMapOptions {

	boolean compassEnabled = true;
	boolean zoomControlsEnabled = true;

	public BaiduMapOptions compassEnabled(boolean enabled) {
		compassEnabled = enabled;
		return this;
	}

	public BaiduMapOptions zoomControlsEnabled(boolean enabled) {
		zoomControlsEnabled = enabled;
		return this;
	}
}
