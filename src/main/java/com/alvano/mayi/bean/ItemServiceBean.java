/*
 * One line item of an order, filled through setters. Only unit_number, item_name and price can be
 * read back. id, item_id, unit and item_code have setters but no getters here.
 */
package com.alvano.mayi.bean;

/**
 * An item line of a placed order.
 */
public class ItemServiceBean {

	private int id;
	
	private int item_id;
	
	private int unit_number;
	
	private String item_name;
	
	private int price;
	
	private String unit;
	
	private String item_code;
	
	public ItemServiceBean(){
		
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setItem_id(int item_id) {
		this.item_id = item_id;
	}

	public int getUnit_number() {
		return unit_number;
	}

	public void setUnit_number(int unit_number) {
		this.unit_number = unit_number;
	}

	public String getItem_name() {
		return item_name;
	}

	public void setItem_name(String item_name) {
		this.item_name = item_name;
	}

	public int getPrice() {
		return price;
	}

	public void setPrice(int price) {
		this.price = price;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public void setItem_code(String item_code) {
		this.item_code = item_code;
	}
}
