// Stand-in for the Baidu Map SDK (com.baidu.mapapi.map): the image of a marker, by resource id.
package com.baidu.mapapi.map;

public class BitmapDescriptor {

	final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}
}
