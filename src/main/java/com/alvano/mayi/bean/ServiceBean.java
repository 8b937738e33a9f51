/*
 * Holds one bookable item as a mutable bean: the no-argument constructor leaves numbers at 0 and
 * strings null, and each field is then filled through its setter with no checking. Every field has
 * a getter, and price and item_code also appear under the same names in ShoppingItemBean.
 */
package com.alvano.mayi.bean;

/**
 * A bookable item of a service.
 */
public class ServiceBean {

	private int id;
	
	private String name;
	
	private int price;
	
	private String unit;
	
	private String item_code;
	
	private int sort_no;
	
	public ServiceBean(){
		
	}

	public int getId() {
		return id;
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

	public int getPrice() {
		return price;
	}

	public void setPrice(int price) {
		this.price = price;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public String getItem_code() {
		return item_code;
	}

	public void setItem_code(String item_code) {
		this.item_code = item_code;
	}

	public int getSort_no() {
		return sort_no;
	}

	public void setSort_no(int sort_no) {
		this.sort_no = sort_no;
	}
}
