/*
 * Mutable holder for the current region and its supported cities, filled through setters after the
 * empty constructor. Every field stays null until its setter runs, and setSupportsBeans keeps the
 * given list itself rather than a copy.
 */
package com.alvano.mayi.bean;

import java.util.List;

/**
 * The current region (code, name, hotline) and its supported cities.
 */
public class CurrentSupportsBean {

	private String code;
	
	private String name;
	
	private String phone;
	
	private List<SupportsBean> supportsBeans;
	
	public CurrentSupportsBean(){
		
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public List<SupportsBean> getSupportsBeans() {
		return supportsBeans;
	}

	public void setSupportsBeans(List<SupportsBean> supportsBeans) {
		this.supportsBeans = supportsBeans;
	}
}
