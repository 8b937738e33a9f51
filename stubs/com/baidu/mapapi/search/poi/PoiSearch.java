// Stand-in for the Baidu Map SDK search (com.baidu.mapapi.search.poi): a search in a city is the
// device Geocoder's getFromLocationName with "city keyword". The result reaches the listener
// through the main looper, RESULT_NOT_FOUND where the Geocoder finds no place.
package com.baidu.mapapi.search.poi;

import android.location.Address;
import android.location.Geocoder;

import com.baidu.mapapi.search.core.DeviceSearch;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.List;

public class PoiSearch {

	private OnGetPoiSearchResultListener listener;

	public static PoiSearch newInstance() {
		return new PoiSearch();
	}

	public void setOnGetPoiSearchResultListener(OnGetPoiSearchResultListener listener) {
		this.listener = listener;
	}

	public boolean searchInCity(PoiCitySearchOption option) {
		// The listener form: it answers at once or from the Geocoder's own thread, and the result
		// is posted to the main looper either way.
		DeviceSearch.geocoder().getFromLocationName(option.city + " " + option.keyword, DeviceSearch.MAX_RESULTS,
				new Geocoder.GeocodeListener() {
					@Override
					public void onGeocode(List<Address> addresses) {
						deliver(DeviceSearch.toPois(addresses));
					}

					@Override
					public void onError(String errorMessage) {
						deliver(null);
					}
				});
		return true;
	}

	private void deliver(List<PoiInfo> pois) {
		final PoiResult result = new PoiResult();
		if (pois != null && !pois.isEmpty()) {
			result.error = SearchResult.ERRORNO.NO_ERROR;
			result.allPoi = pois;
		}
		DeviceSearch.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onGetPoiResult(result);
				}
			}
		});
	}

	public void destroy() {
		listener = null;
	}
}
