/*
 * Groups a service's code and id with its item list, all set through setters after the empty
 * constructor. The list stays null until setFruitItemBeans is called.
 */
package com.alvano.mayi.bean;

import java.util.List;

/**
 * A "life" service and its items. The setter keeps the list object it is given.
 */
public class FruitBean {

	private String service_code;
	
	private int service_id;
	
	private List<FruitItemBean> fruitItemBeans;
	
	public FruitBean(){
		
	}

	public String getService_code() {
		return service_code;
	}

	public void setService_code(String service_code) {
		this.service_code = service_code;
	}

	public int getService_id() {
		return service_id;
	}

	public void setService_id(int service_id) {
		this.service_id = service_id;
	}

	public List<FruitItemBean> getFruitItemBeans() {
		return fruitItemBeans;
	}

	public void setFruitItemBeans(List<FruitItemBean> fruitItemBeans) {
		this.fruitItemBeans = fruitItemBeans;
	}
}
