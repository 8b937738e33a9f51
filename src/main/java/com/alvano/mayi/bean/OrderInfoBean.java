/*
 * Detail record of one order, filled through setters after the empty constructor. It nests the
 * order's workers, item lines and MoveExpand entries as lists, each null until its setter runs.
 * Only moveExpands can be read back here; the worker and item lists, service_id and id are set but
 * have no getter.
 */
package com.alvano.mayi.bean;

import java.util.List;

/**
 * The detail of one order.
 */
public class OrderInfoBean {

	private int service_id;
	
	private String service_code;
	
	private int id;
	
	private String address;
	
	private String order_code;
	
	private String reserve_time;
	
	/**
	 * order_amount is a double while discount_price is an int, so arithmetic that mixes them gives
	 * a double result.
	 */
	private double order_amount;
	
	private int discount_price;
	
	private List<EmployeeBean> employeeBeans;
	
	private List<MoveExpand> moveExpands;
	
	private List<ItemServiceBean> itemServiceBeans;
	
	public OrderInfoBean(){
		
	}

	public void setService_id(int service_id) {
		this.service_id = service_id;
	}

	public String getService_code() {
		return service_code;
	}

	public void setService_code(String service_code) {
		this.service_code = service_code;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getOrder_code() {
		return order_code;
	}

	public void setOrder_code(String order_code) {
		this.order_code = order_code;
	}

	public String getReserve_time() {
		return reserve_time;
	}

	public void setReserve_time(String reserve_time) {
		this.reserve_time = reserve_time;
	}

	public double getOrder_amount() {
		return order_amount;
	}

	public void setOrder_amount(double order_amount) {
		this.order_amount = order_amount;
	}

	public int getDiscount_price() {
		return discount_price;
	}

	public void setDiscount_price(int discount_price) {
		this.discount_price = discount_price;
	}

	public void setEmployeeBeans(List<EmployeeBean> employeeBeans) {
		this.employeeBeans = employeeBeans;
	}

	public List<MoveExpand> getMoveExpands() {
		return moveExpands;
	}

	public void setMoveExpands(List<MoveExpand> moveExpands) {
		this.moveExpands = moveExpands;
	}

	public void setItemServiceBeans(List<ItemServiceBean> itemServiceBeans) {
		this.itemServiceBeans = itemServiceBeans;
	}
}
