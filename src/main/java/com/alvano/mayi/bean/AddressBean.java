/*
 * Holds one address record, immutable except for the default flag, which is the only field with a
 * setter. Because it is Serializable, it can be put into an Intent or Bundle as an extra.
 */
package com.alvano.mayi.bean;

import java.io.Serializable;

/**
 * A saved or picked address of the user. position is "longitude,latitude"; exactly one
 * address of the user has if_default 1.
 */
public class AddressBean implements Serializable {

	private int id;
	
	private String position;
	
	private String province;
	
	private String city;
	
	private String address;
	
	private String address_detail;
	
	/**
	 * DefaultItemAdapter treats only the value 1 as default and every other value as not default.
	 */
	private int if_default;
	
	public AddressBean(int id, String position, String province, String city, String address, String address_detail, int if_default) {
		super();
		this.id = id;
		this.position = position;
		this.province = province;
		this.city = city;
		this.address = address;
		this.address_detail = address_detail;
		this.if_default = if_default;
	}

	public int getId() {
		return id;
	}

	public String getPosition() {
		return position;
	}

	public String getProvince() {
		return province;
	}

	public String getCity() {
		return city;
	}

	public String getAddress() {
		return address;
	}

	public String getAddress_detail() {
		return address_detail;
	}

	public int getIf_default() {
		return if_default;
	}

	public void setIf_default(int if_default) {
		this.if_default = if_default;
	}
}
