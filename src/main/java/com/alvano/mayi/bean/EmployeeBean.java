/*
 * Plain mutable record filled through setters after the no-argument constructor. EmployeeAdapter
 * reads name, job_code and image to draw a row.
 */
package com.alvano.mayi.bean;

/**
 * A worker attached to an order.
 */
public class EmployeeBean {

	private int id;
	
	private String job_code;
	
	private String name;
	
	private int type;
	
	/**
	 * The URL that EmployeeAdapter passes to ImageLoader.DisplayImage for the avatar.
	 */
	private String image;
	
	public EmployeeBean(){
		
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getJob_code() {
		return job_code;
	}

	public void setJob_code(String job_code) {
		this.job_code = job_code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}
}
