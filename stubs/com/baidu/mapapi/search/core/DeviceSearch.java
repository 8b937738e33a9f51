// Part of the stand-in for the Baidu Map SDK search: what the geocode, POI and route stand-ins
// share. They hand their queries to the device's own Geocoder (kept by SDKInitializer) and hand
// every result to the listener through the main looper.
package com.baidu.mapapi.search.core;

import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class DeviceSearch {

	/** 每次查询最多要的结果数 */
	public static final int MAX_RESULTS = 10;

	private static final Handler MAIN = new Handler(Looper.getMainLooper());

	public static Geocoder geocoder() {
		return SDKInitializer.getGeocoder();
	}

	public static void post(Runnable runnable) {
		MAIN.post(runnable);
	}

	/** An address as one line of text: its first address line, else its parts joined. */
	public static String addressText(Address address) {
		if (address.getMaxAddressLineIndex() >= 0) {
			return address.getAddressLine(0);
		}
		StringBuilder text = new StringBuilder();
		String[] parts = {address.getAdminArea(), address.getLocality(), address.getSubLocality(),
				address.getThoroughfare(), address.getSubThoroughfare()};
		for (String part : parts) {
			if (part != null) {
				text.append(part);
			}
		}
		return text.toString();
	}

	/** The addresses that have coordinates, as places. */
	public static List<PoiInfo> toPois(List<Address> addresses) {
		List<PoiInfo> pois = new ArrayList<>();
		for (Address address : addresses) {
			if (address.hasLatitude() && address.hasLongitude()) {
				PoiInfo poi = new PoiInfo();
				poi.address = addressText(address);
				poi.name = address.getFeatureName() != null ? address.getFeatureName() : poi.address;
				poi.location = new LatLng(address.getLatitude(), address.getLongitude());
				pois.add(poi);
			}
		}
		return pois;
	}
}
