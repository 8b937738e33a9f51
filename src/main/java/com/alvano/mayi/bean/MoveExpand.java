/*
 * Plain data holder for move details (origin, destination and an integer distance) and three
 * home-cleaning string values, each with its own getter and setter.
 */
package com.alvano.mayi.bean;

public class MoveExpand {

	private String move_house_origin;
	
	private String move_house_destination;
	
	private int move_house_distance;
	
	private String home_clean_consume;
	
	private String home_clean_start;
	
	private String home_clean_end;
	
	public MoveExpand(){
		
	}

	/**
	 * Fills only the three move fields; the home_clean fields stay null until their setters run,
	 * and the no-argument constructor leaves every string null and the distance 0.
	 */
	public MoveExpand(String move_house_origin,
			String move_house_destination, int move_house_distance) {
		super();
		this.move_house_origin = move_house_origin;
		this.move_house_destination = move_house_destination;
		this.move_house_distance = move_house_distance;
	}

	public String getMove_house_origin() {
		return move_house_origin;
	}

	public void setMove_house_origin(String move_house_origin) {
		this.move_house_origin = move_house_origin;
	}

	public String getMove_house_destination() {
		return move_house_destination;
	}

	public void setMove_house_destination(String move_house_destination) {
		this.move_house_destination = move_house_destination;
	}

	public int getMove_house_distance() {
		return move_house_distance;
	}

	public void setMove_house_distance(int move_house_distance) {
		this.move_house_distance = move_house_distance;
	}
	public String getHome_clean_consume() {
		return home_clean_consume;
	}

	public void setHome_clean_consume(String home_clean_consume) {
		this.home_clean_consume = home_clean_consume;
	}
	public String getHome_clean_start() {
		return home_clean_start;
	}

	public void setHome_clean_start(String home_clean_start) {
		this.home_clean_start = home_clean_start;
	}
	public String getHome_clean_end() {
		return home_clean_end;
	}

	public void setHome_clean_end(String home_clean_end) {
		this.home_clean_end = home_clean_end;
	}
	
	
}
