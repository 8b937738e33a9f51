// Stand-in for the Baidu Map SDK (com.baidu.mapapi.map): a change of the map status, made by
// MapStatusUpdateFactory.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MapStatusUpdate {

	private final LatLng target;
	/** null: the zoom stays */
	private final Float zoom;

	MapStatusUpdate(LatLng target, Float zoom) {
		this.target = target;
		this.zoom = zoom;
	}

	MapStatus applyTo(MapStatus status) {
		return new MapStatus(target, zoom != null ? zoom : status.zoom);
	}
}
