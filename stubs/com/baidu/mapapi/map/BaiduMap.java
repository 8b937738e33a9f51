// Stand-in for the Baidu Map SDK (com.baidu.mapapi.map): the map of a SupportMapFragment. It keeps
// the map status (target, zoom), the location data, the overlays and the listeners, and draws
// nothing.
package com.baidu.mapapi.map;

import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {

	public interface OnMapTouchListener {
		void onTouch(MotionEvent motionEvent);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	private static final float MAX_ZOOM = 21f;

	private MapStatus mapStatus = new MapStatus(null, 12f);
	private boolean myLocationEnabled;
	private MyLocationData myLocationData;
	private final List<OverlayOptions> overlays = new ArrayList<>();
	private OnMapTouchListener onMapTouchListener;
	private OnMarkerClickListener onMarkerClickListener;

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public void setMyLocationData(MyLocationData data) {
		myLocationData = data;
	}

	public float getMaxZoomLevel() {
		return MAX_ZOOM;
	}

	public void setMapStatus(MapStatusUpdate update) {
		mapStatus = update.applyTo(mapStatus);
	}

	/**
	 * Applied at once with no animation, unlike Baidu's SDK, which animates the map to the new
	 * status.
	 */
	public void animateMapStatus(MapStatusUpdate update) {
		mapStatus = update.applyTo(mapStatus);
	}

	public MapStatus getMapStatus() {
		return mapStatus;
	}

	public void addOverlay(OverlayOptions options) {
		overlays.add(options);
	}

	public void clear() {
		overlays.clear();
	}

	public void setOnMapTouchListener(OnMapTouchListener listener) {
		onMapTouchListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		onMarkerClickListener = listener;
	}

	void touch(MotionEvent event) {
		if (onMapTouchListener != null) {
			onMapTouchListener.onTouch(event);
		}
	}
}
