/*
 * Holds a place's name, its address and its coordinates as a Baidu Maps LatLng. All three start
 * null and are set one by one after the empty constructor.
 */
package com.alvano.mayi.bean;

import com.baidu.mapapi.model.LatLng;

/**
 * A place (POI) near the map centre or found by a search.
 */
public class NearbyBean {

	private String name;
	
	private String address;
	
	private LatLng location;
	
	public NearbyBean(){
		
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public LatLng getLocation() {
		return location;
	}

	public void setLocation(LatLng location) {
		this.location = location;
	}
}
