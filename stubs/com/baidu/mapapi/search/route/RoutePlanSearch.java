// Stand-in for the Baidu Map SDK search (com.baidu.mapapi.search.route): a driving route is the
// straight line between its two nodes, its length in metres the great-circle (haversine) distance
// between them. The result reaches the listener through the main looper.
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.DeviceSearch;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.Collections;

public class RoutePlanSearch {

	/** 地球平均半径，米 */
	private static final double EARTH_RADIUS = 6371000;

	private OnGetRoutePlanResultListener listener;

	public static RoutePlanSearch newInstance() {
		return new RoutePlanSearch();
	}

	public void setOnGetRoutePlanResultListener(OnGetRoutePlanResultListener listener) {
		this.listener = listener;
	}

	public boolean drivingSearch(DrivingRoutePlanOption option) {
		final DrivingRouteResult result = new DrivingRouteResult();
		if (option.from != null && option.to != null) {
			LatLng from = option.from.location;
			LatLng to = option.to.location;
			result.error = SearchResult.ERRORNO.NO_ERROR;
			result.routeLines = Collections.singletonList(new DrivingRouteLine(from, to, (int) Math.round(distance(from, to))));
		}
		DeviceSearch.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onGetDrivingRouteResult(result);
				}
			}
		});
		return true;
	}

	public void destroy() {
		listener = null;
	}

	private static double distance(LatLng from, LatLng to) {
		double lat1 = Math.toRadians(from.latitude);
		double lat2 = Math.toRadians(to.latitude);
		double dLat = lat2 - lat1;
		double dLng = Math.toRadians(to.longitude - from.longitude);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * EARTH_RADIUS * Math.asin(Math.sqrt(a));
	}
}
