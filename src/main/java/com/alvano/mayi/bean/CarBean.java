/*
 * Carries one car's brand, plate number and colour plus its default flag, and is Serializable so
 * it can travel as an Intent or Bundle extra. Only id and the default flag can change after
 * construction.
 */
package com.alvano.mayi.bean;

import java.io.Serializable;

/**
 * A car of the user for the car wash; id stays 0 until the server has stored it.
 */
public class CarBean implements Serializable {

	private int id;
	
	private String brand;
	
	private String number;
	
	private String color;
	
	private int if_default;
	
	public CarBean(int id, String brand, String number, String color, int if_default) {
		super();
		this.id = id;
		this.brand = brand;
		this.number = number;
		this.color = color;
		this.if_default = if_default;
	}

	/**
	 * Leaves id at its Java default of 0; setId sets it afterwards.
	 */
	public CarBean(String brand, String number, String color, int if_default) {
		super();
		this.brand = brand;
		this.number = number;
		this.color = color;
		this.if_default = if_default;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getBrand() {
		return brand;
	}

	public String getNumber() {
		return number;
	}

	public String getColor() {
		return color;
	}

	public int getIf_default() {
		return if_default;
	}

	public void setIf_default(int if_default) {
		this.if_default = if_default;
	}
}
