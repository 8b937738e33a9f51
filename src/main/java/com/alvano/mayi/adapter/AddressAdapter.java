/*
 * Supplies saved addresses to the shared default-or-delete list. Each hook reads one AddressBean
 * field, so the base adapter can show the row text, send the id on a tap and mark the default row.
 */
package com.alvano.mayi.adapter;

import android.content.Context;
import android.os.Handler;

import com.alvano.mayi.bean.AddressBean;

import java.util.List;

/**
 * 常用地址列表
 */
public class AddressAdapter extends DefaultItemAdapter<AddressBean> {

	// mark：页面来源（1 下单时选择地址，0 我的页面），行的显示和操作与它无关
	public AddressAdapter(List<AddressBean> list, Context context,
			Handler handler, int mark) {
		super(list, context, handler, "默认地址");
	}

	@Override
	protected String text(AddressBean addressBean) {
		// The street and the detail are joined with no separator between them.
		return addressBean.getAddress() + addressBean.getAddress_detail();
	}

	@Override
	protected int id(AddressBean addressBean) {
		return addressBean.getId();
	}

	@Override
	protected int ifDefault(AddressBean addressBean) {
		return addressBean.getIf_default();
	}
}
