/*
 * Immutable record: every field is set once in the constructor and only getters follow.
 * EnvelopeAdapter shows type_name, quantity and time, while id and type are kept for other
 * readers.
 */
package com.alvano.mayi.bean;

/**
 * A discount or points record: type is the kind, quantity the amount, time when it was
 * obtained and type_name the description of the kind.
 */
public class EnvelopeBean {

	private int id;
	
	private int type;
	
	private int quantity;
	
	private String time;
	
	private String type_name;
	
	public EnvelopeBean(int id, int type, int quantity, String time, String type_name) {
		super();
		this.id = id;
		this.type = type;
		this.quantity = quantity;
		this.time = time;
		this.type_name = type_name;
	}

	public int getId() {
		return id;
	}

	public int getType() {
		return type;
	}

	public int getQuantity() {
		return quantity;
	}

	public String getTime() {
		return time;
	}

	public String getType_name() {
		return type_name;
	}
}
