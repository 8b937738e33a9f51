/*
 * Mutable banner record set field by field after the empty constructor. Readers get only images,
 * click_event and sort_no; id, name and background can be set but not read back.
 */
package com.alvano.mayi.bean;

/**
 * A banner of the life tab; click_event holds the id of the item it opens.
 */
public class LifeSlidesBean {

	private int id;
	
	private String name;
	
	private String images;
	
	private String background;
	
	/**
	 * Stored as text, so comparing it with an int id needs a conversion first.
	 */
	private String click_event;
	
	private int sort_no;
	
	public LifeSlidesBean(){
		
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getImages() {
		return images;
	}

	public void setImages(String images) {
		this.images = images;
	}

	public void setBackground(String background) {
		this.background = background;
	}

	public String getClick_event() {
		return click_event;
	}

	public void setClick_event(String click_event) {
		this.click_event = click_event;
	}

	public int getSort_no() {
		return sort_no;
	}

	public void setSort_no(int sort_no) {
		this.sort_no = sort_no;
	}
}
