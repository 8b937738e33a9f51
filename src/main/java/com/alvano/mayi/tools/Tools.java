/*
 * Holds device information read once from Build when the class loads, and a fixed table from
 * service code to service name.
 */
package com.alvano.mayi.tools;

import android.content.Context;
import android.os.Build;

public class Tools {

	/** 系统版本 */
	public static String sysetem = Build.VERSION.RELEASE;

	/** 手机型号 */
	public static String model = Build.MODEL;

	/**
	 * 根据服务编码取服务名称，编码未知或为null时返回null
	 */
	public static String getService(Context context, String code) {
		if (code == null) {
			return null;
		}
		// Codes match exactly, so "1" without the leading zero returns null.
		switch (code) {
		case "01":
			return "家庭保洁";
		case "02":
			return "空调清洗";
		case "03":
			return "新居开荒";
		case "04":
			return "搬家服务";
		case "05":
			return "上门洗车";
		case "06":
			return "专业除螨";
		case "07":
			return "衣服干洗";
		case "08":
			return "管道疏通";
		case "09":
			return "生活商城";
		case "10":
			return "伊嘉尔干洗";
		default:
			return null;
		}
	}
}
