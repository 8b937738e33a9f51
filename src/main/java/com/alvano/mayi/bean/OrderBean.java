/*
 * Mutable order record set field by field after the empty constructor. It is also the base of
 * HistoryOrderBean, so history rows carry exactly these fields. HistoryOrderAdapter turns the
 * status code into a label, looks up the service name from service_code and reformats reserve_time
 * for display.
 */
package com.alvano.mayi.bean;

/**
 * A current order of the user. status: 1 waiting for dispatch, 2 dispatched, 3 arrived,
 * 4 working, 5 to confirm, 6 done, 99 cancelled.
 */
public class OrderBean {

	private int id;
	
	private String address;
	
	private String individuation;
	
	private int status;
	
	private String order_code;
	
	private int service_id;
	
	/**
	 * Passed to Tools.getService by HistoryOrderAdapter to get the service name it displays.
	 */
	private String service_code;
	
	/**
	 * HistoryOrderAdapter slices this string at fixed offsets, year through second, so it must
	 * hold at least 14 characters.
	 */
	private String reserve_time;
	
	private int finish;
	
	private int evaluate;
	
	private int share;
	
	public OrderBean(){
		
	}

	public int getId() {
		return id;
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

	public String getIndividuation() {
		return individuation;
	}

	public void setIndividuation(String individuation) {
		this.individuation = individuation;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getOrder_code() {
		return order_code;
	}

	public void setOrder_code(String order_code) {
		this.order_code = order_code;
	}

	public int getService_id() {
		return service_id;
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

	public String getReserve_time() {
		return reserve_time;
	}

	public void setReserve_time(String reserve_time) {
		this.reserve_time = reserve_time;
	}

	public int getFinish() {
		return finish;
	}

	public void setFinish(int finish) {
		this.finish = finish;
	}

	public int getEvaluate() {
		return evaluate;
	}

	public void setEvaluate(int evaluate) {
		this.evaluate = evaluate;
	}

	public int getShare() {
		return share;
	}

	public void setShare(int share) {
		this.share = share;
	}
}
