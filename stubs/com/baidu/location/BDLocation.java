// Stand-in for the Baidu Location SDK (com.baidu.location): one fix, as LocationClient delivers it.
package com.baidu.location;

public class BDLocation {

	double latitude = Double.MIN_VALUE;
	double longitude = Double.MIN_VALUE;
	float radius;
	String province;
	String city;

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public float getRadius() {
		return radius;
	}

	public String getProvince() {
		return province;
	}

	public String getCity() {
		return city;
	}
}
