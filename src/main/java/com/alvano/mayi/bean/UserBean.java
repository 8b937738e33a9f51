/*
 * Holds the user's profile as a mutable bean filled through setters, with phone as the only field
 * that has a getter. Because a logged-out phone can be any of three values, a caller has to test
 * all three before treating it as a login.
 */
package com.alvano.mayi.bean;

/**
 * The logged-in user; phone is null, "" or "null" while nobody is logged in.
 */
public class UserBean {

	private int id;
	
	private String name;
	
	private String sex;
	
	private String phone;
	
	private String time;
	
	private String integral_amount;
	
	public UserBean(){
		
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public void setIntegral_amount(String integral_amount) {
		this.integral_amount = integral_amount;
	}
}
