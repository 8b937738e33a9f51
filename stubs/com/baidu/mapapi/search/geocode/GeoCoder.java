// Stand-in for the Baidu Map SDK search (com.baidu.mapapi.search.geocode): a reverse geocode is the
// device Geocoder's getFromLocation. The result reaches the listener through the main looper,
// RESULT_NOT_FOUND where the Geocoder has no address.
package com.baidu.mapapi.search.geocode;

import android.location.Address;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.DeviceSearch;
import com.baidu.mapapi.search.core.SearchResult;

import java.io.IOException;
import java.util.List;

public class GeoCoder {

	private OnGetGeoCoderResultListener listener;

	public static GeoCoder newInstance() {
		return new GeoCoder();
	}

	public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
		this.listener = listener;
	}

	public boolean reverseGeoCode(ReverseGeoCodeOption option) {
		final ReverseGeoCodeResult result = new ReverseGeoCodeResult();
		LatLng point = option.location;
		List<Address> addresses = null;
		try {
			// Runs on the calling thread before returning, unlike Baidu's SDK, whose search runs
			// in the background; only the delivery is posted.
			addresses = DeviceSearch.geocoder().getFromLocation(point.latitude, point.longitude, DeviceSearch.MAX_RESULTS);
		} catch (IOException e) {
			// 查不到：RESULT_NOT_FOUND
		}
		if (addresses != null && !addresses.isEmpty()) {
			Address first = addresses.get(0);
			result.error = SearchResult.ERRORNO.NO_ERROR;
			result.location = point;
			result.address = DeviceSearch.addressText(first);
			result.addressDetail = new ReverseGeoCodeResult.AddressComponent();
			String city = first.getLocality() != null ? first.getLocality() : first.getAdminArea();
			result.addressDetail.city = city != null ? city : "";
			result.poiList = DeviceSearch.toPois(addresses);
		}
		DeviceSearch.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onGetReverseGeoCodeResult(result);
				}
			}
		});
		return true;
	}

	public void destroy() {
		listener = null;
	}
}
