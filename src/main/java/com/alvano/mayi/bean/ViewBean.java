/*
 * Immutable width and height pair; ImageLoader.getBitmapHeight builds one from the screen width
 * and the scaled image height.
 */
package com.alvano.mayi.bean;

/**
 * The size of the first service banner at screen width.
 */
public class ViewBean {

	private int width;
	
	private int height;
	
	public ViewBean(int width, int height) {
		super();
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
