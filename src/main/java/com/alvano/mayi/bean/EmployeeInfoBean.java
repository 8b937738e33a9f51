/*
 * Mutable detail record filled through setters after the no-argument constructor. Only name,
 * image, job_code and the two image-list fields have getters. id, sex, idcard, totalIncome,
 * work_code, level and type can be set but cannot be read back through this class.
 */
package com.alvano.mayi.bean;

/**
 * The detail of a worker. idcard_image and work_code_image are comma-separated URL lists.
 */
public class EmployeeInfoBean {

	private int id;
	
	private String name;
	
	private String sex;
	
	private String idcard;
	
	private String image;
	
	/**
	 * A double, unlike the int amounts on the other beans, so a fractional income is kept.
	 */
	private double totalIncome;
	
	private String job_code;
	
	private String work_code;
	
	private int level;
	
	private int type;
	
	private String work_code_image;
	
	private String idcard_image;
	
	public EmployeeInfoBean(){
		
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

	public void setSex(String sex) {
		this.sex = sex;
	}

	public void setIdcard(String idcard) {
		this.idcard = idcard;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public void setTotalIncome(double totalIncome) {
		this.totalIncome = totalIncome;
	}

	public String getJob_code() {
		return job_code;
	}

	public void setJob_code(String job_code) {
		this.job_code = job_code;
	}

	public void setWork_code(String work_code) {
		this.work_code = work_code;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getWork_code_image() {
		return work_code_image;
	}

	public void setWork_code_image(String work_code_image) {
		this.work_code_image = work_code_image;
	}

	public String getIdcard_image() {
		return idcard_image;
	}

	public void setIdcard_image(String idcard_image) {
		this.idcard_image = idcard_image;
	}
}
