/*
 * Holds one supported city as a mutable bean filled through setters. SupportPinyinComparator calls
 * equals on mTitle and turns name into pinyin, so both must be non-null before a list of these is
 * sorted.
 */
package com.alvano.mayi.bean;

/**
 * A supported city. mTitle is its section letter ("A".."Z" or "#").
 */
public class SupportsBean {

	private int id;
	
	private String name;
	
	private String phone;
	
	private String code;
	
	private int support;
	
	private String mTitle;
	
	public SupportsBean(){
		
	}

	public void setId(int id) {
		this.id = id;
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

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setSupport(int support) {
		this.support = support;
	}

	public String getmTitle() {
		return mTitle;
	}

	public void setmTitle(String mTitle) {
		this.mTitle = mTitle;
	}
}
