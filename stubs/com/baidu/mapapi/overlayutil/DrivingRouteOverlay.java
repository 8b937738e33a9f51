// Stand-in for the Baidu Map SDK's overlay utility (com.baidu.mapapi.overlayutil): puts a driving
// route on a BaiduMap as markers at its two ends and centres the map on it. It draws nothing.
package com.baidu.mapapi.overlayutil;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.route.DrivingRouteLine;

public class DrivingRouteOverlay implements BaiduMap.OnMarkerClickListener {

	private final BaiduMap baiduMap;
	private DrivingRouteLine routeLine;

	public DrivingRouteOverlay(BaiduMap baiduMap) {
		this.baiduMap = baiduMap;
	}

	public void setData(DrivingRouteLine routeLine) {
		this.routeLine = routeLine;
	}

	public void addToMap() {
		baiduMap.addOverlay(new MarkerOptions().position(routeLine.getStarting()));
		baiduMap.addOverlay(new MarkerOptions().position(routeLine.getTerminal()));
	}

	/**
	 * Only centres the map and keeps the zoom, unlike Baidu's overlay, which also zooms to fit the
	 * whole route.
	 */
	public void zoomToSpan() {
		LatLng from = routeLine.getStarting();
		LatLng to = routeLine.getTerminal();
		baiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(
				new LatLng((from.latitude + to.latitude) / 2, (from.longitude + to.longitude) / 2)));
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		return false;
	}
}
