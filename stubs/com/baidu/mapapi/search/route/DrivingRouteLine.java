// Stand-in for the Baidu Map SDK search (com.baidu.mapapi.search.route): a driving route, here the
// straight line between its two ends.
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.model.LatLng;

public class DrivingRouteLine {

	private final LatLng starting;
	private final LatLng terminal;
	private final int distance;

	DrivingRouteLine(LatLng starting, LatLng terminal, int distance) {
		this.starting = starting;
		this.terminal = terminal;
		this.distance = distance;
	}

	public LatLng getStarting() {
		return starting;
	}

	public LatLng getTerminal() {
		return terminal;
	}

	/** 距离，单位米 */
	public int getDistance() {
		return distance;
	}
}
