/*
 * Describes one item and implements Parcelable by hand. writeToParcel writes the ten fields in a
 * fixed order, and the Parcel constructor reads them back in the same order. CREATOR lets Android
 * rebuild single items and arrays from a Parcel. Outside parcelling, the fields are filled by
 * setters after the empty constructor.
 */
package com.alvano.mayi.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An item of a "life" service. It is Parcelable so that a list of them can travel in an Intent.
 */
public class FruitItemBean implements Parcelable {

	private int id;
	
	private String name;
	
	private int price;
	
	private String unit;
	
	private String intro;
	
	private String background;
	
	private String item_code;
	
	private String profile_image;
	
	private String detail_url;
	
	private int sort_no;
	
	public FruitItemBean(){
		
	}

	/**
	 * The read order and types must match writeToParcel exactly. Adding, removing or reordering a
	 * field on one side only shifts every later value and corrupts the rebuilt object.
	 */
	protected FruitItemBean(Parcel in) {
		id = in.readInt();
		name = in.readString();
		price = in.readInt();
		unit = in.readString();
		intro = in.readString();
		background = in.readString();
		item_code = in.readString();
		profile_image = in.readString();
		detail_url = in.readString();
		sort_no = in.readInt();
	}

	/**
	 * Android finds this public static field by its name when unparcelling the class, so it must
	 * stay named CREATOR.
	 */
	public static final Creator<FruitItemBean> CREATOR = new Creator<FruitItemBean>() {
		@Override
		public FruitItemBean createFromParcel(Parcel in) {
			return new FruitItemBean(in);
		}

		@Override
		public FruitItemBean[] newArray(int size) {
			return new FruitItemBean[size];
		}
	};

	@Override
	public int describeContents() {
		// Returns 0 because no field holds a file descriptor.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		// Strings may be null; Parcel.writeString and readString carry a null through unchanged.
		dest.writeString(name);
		dest.writeInt(price);
		dest.writeString(unit);
		dest.writeString(intro);
		dest.writeString(background);
		dest.writeString(item_code);
		dest.writeString(profile_image);
		dest.writeString(detail_url);
		dest.writeInt(sort_no);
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

	public String getIntro() {
		return intro;
	}

	public void setIntro(String intro) {
		this.intro = intro;
	}

	public String getBackground() {
		return background;
	}

	public void setBackground(String background) {
		this.background = background;
	}

	public String getItem_code() {
		return item_code;
	}

	public void setItem_code(String item_code) {
		this.item_code = item_code;
	}

	public String getProfile_image() {
		return profile_image;
	}

	public void setProfile_image(String profile_image) {
		this.profile_image = profile_image;
	}

	public String getDetail_url() {
		return detail_url;
	}

	public void setDetail_url(String detail_url) {
		this.detail_url = detail_url;
	}

	public int getSort_no() {
		return sort_no;
	}

	public void setSort_no(int sort_no) {
		this.sort_no = sort_no;
	}
}
