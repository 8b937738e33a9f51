/*
 * Holds one shopping-cart row as a mutable bean, filled through setters after the no-argument
 * constructor; nothing is validated or derived. Until set, count and price read as 0 and strings
 * as null. detail_url, intro, service_code, background and unit have setters but no getter, so
 * only price, profile_image, item_code, name, count and id can be read back through this class.
 */
package com.alvano.mayi.bean;

/**
 * A row of the shopping cart.
 */
public class ShoppingItemBean {

	private String detail_url;
	
	private int price;
	
	private String profile_image;
	
	private String item_code;
	
	private String intro;
	
	private String name;
	
	private String service_code;
	
	/**
	 * No bound is enforced, so setCount stores 0 or a negative value unchanged.
	 */
	private int count;
	
	private int id;
	
	private String background;
	
	private String unit;
	
	public ShoppingItemBean(){
		
	}

	public void setDetail_url(String detail_url) {
		this.detail_url = detail_url;
	}

	public int getPrice() {
		return price;
	}

	public void setPrice(int price) {
		this.price = price;
	}

	public String getProfile_image() {
		return profile_image;
	}

	public void setProfile_image(String profile_image) {
		this.profile_image = profile_image;
	}

	public String getItem_code() {
		return item_code;
	}

	public void setItem_code(String item_code) {
		this.item_code = item_code;
	}

	public void setIntro(String intro) {
		this.intro = intro;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setService_code(String service_code) {
		this.service_code = service_code;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setBackground(String background) {
		this.background = background;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}
}
