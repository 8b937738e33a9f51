/*
 * Holds one banner as a mutable bean filled through setters; images is the only field with a
 * getter, so it is the only value other code can read back, and it stays null until setImages
 * runs.
 */
package com.alvano.mayi.bean;

/**
 * A banner image of the home page.
 */
public class SlidesBean {

	private int id;
	
	private String name;
	
	private String images;
	
	private String background;
	
	private int sort_no;
	
	public SlidesBean(){
		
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

	public void setSort_no(int sort_no) {
		this.sort_no = sort_no;
	}
}
