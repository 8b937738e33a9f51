/*
 * Plugs CarBean into the shared default-or-delete list. A row reads as plate number, brand and
 * colour joined by single spaces, and the id and if_default value feed the base adapter's click
 * messages and default marking.
 */
package com.alvano.mayi.adapter;

import android.content.Context;
import android.os.Handler;

import com.alvano.mayi.bean.CarBean;

import java.util.List;

/**
 * 车辆列表
 */
public class CarAdapter extends DefaultItemAdapter<CarBean> {

	public CarAdapter(List<CarBean> list, Context context, Handler handler) {
		super(list, context, handler, "默认车辆");
	}

	@Override
	protected String text(CarBean carBean) {
		return carBean.getNumber() + " " + carBean.getBrand() + " "
				+ carBean.getColor();
	}

	@Override
	protected int id(CarBean carBean) {
		return carBean.getId();
	}

	@Override
	protected int ifDefault(CarBean carBean) {
		return carBean.getIf_default();
	}
}
