// Stand-in for the Baidu Map SDK (com.baidu.mapapi.map): what an overlay added to a BaiduMap is.
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
}
