/*
 * Shows discount records one per envelope_item row: description, amount and time, each read
 * straight from the bean. Rows are recycled through a ViewHolder tag. The list passed in is used
 * directly and must not be null, since getCount calls size on it.
 */
package com.alvano.mayi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alvano.mayi.R;
import com.alvano.mayi.bean.EnvelopeBean;

import java.util.List;

/**
 * 优惠红包记录：优惠类型描述、金额、获得时间
 */
public class EnvelopeAdapter extends BaseAdapter {

	private List<EnvelopeBean> list;
	private LayoutInflater mInflater;

	public EnvelopeAdapter(List<EnvelopeBean> list, Context context) {
		this.list = list;
		this.mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.envelope_item, parent, false);
			holder = new ViewHolder();
			holder.typeName = (TextView) convertView.findViewById(R.id.type_name);
			holder.quantity = (TextView) convertView.findViewById(R.id.quantity);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		EnvelopeBean envelopeBean = list.get(position);
		holder.typeName.setText(envelopeBean.getType_name());
		// String.valueOf is needed here. setText given an int would treat the value as a string
		// resource id and look up that resource instead of showing the number.
		holder.quantity.setText(String.valueOf(envelopeBean.getQuantity()));
		// The time is shown exactly as stored, with no reformatting.
		holder.time.setText(envelopeBean.getTime());
		return convertView;
	}

	private final class ViewHolder {
		TextView typeName;
		TextView quantity;
		TextView time;
	}
}
