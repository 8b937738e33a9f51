// Stand-in for the Baidu Map SDK (com.baidu.mapapi): initialising keeps one Geocoder on the
// application context; the search stand-ins (and the location stand-in, for addresses) hand their
// work to it.
package com.baidu.mapapi;

import android.content.Context;
import android.location.Geocoder;

public class SDKInitializer {

	private static Geocoder geocoder;

	public static void initialize(Context context) {
		geocoder = new Geocoder(context.getApplicationContext());
	}

	public static Geocoder getGeocoder() {
		return geocoder;
	}
}
