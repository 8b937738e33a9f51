/*
 * Carries one home-grid service as a mutable bean, filled through setters after the no-argument
 * constructor, with no validation of any value. Numbers start at 0 and strings at null, so a
 * status that was never set reads as 0, the same as waiting. background and region have setters
 * but no getters, so outside code can store them but cannot read them back through this class.
 */
package com.alvano.mayi.bean;

/**
 * A service: one tile of the home grid. status 0 waiting, 2 full, 3 hot.
 */
public class ServicesBean {

	private int id;
	
	private String code;
	
	private String title;
	
	private String background;
	
	private int status;
	
	private String region;
	
	private String name;
	
	private String content_url;
	
	private String slide_image;
	
	private int sort_no;
	
	/**
	 * move_house_distance is an int, so any fractional distance has to be rounded before it is
	 * set.
	 */
	private int move_house_distance;
	
	public ServicesBean(){
		
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setBackground(String background) {
		this.background = background;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getContent_url() {
		return content_url;
	}

	public void setContent_url(String content_url) {
		this.content_url = content_url;
	}

	public String getSlide_image() {
		return slide_image;
	}

	public void setSlide_image(String slide_image) {
		this.slide_image = slide_image;
	}

	public int getSort_no() {
		return sort_no;
	}

	public void setSort_no(int sort_no) {
		this.sort_no = sort_no;
	}

	public int getMove_house_distance() {
		return move_house_distance;
	}

	public void setMove_house_distance(int move_house_distance) {
		this.move_house_distance = move_house_distance;
	}
}
