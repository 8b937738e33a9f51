/*
 * Lists NearbyBean places as a name and an address in nearby_item rows, recycling rows through a
 * ViewHolder tag. Only the name and address are shown; the location is not read here. The list is
 * held by reference, so changing its contents changes what getCount and getView return.
 */
package com.alvano.mayi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alvano.mayi.R;
import com.alvano.mayi.bean.NearbyBean;

import java.util.List;

/**
 * 地图页附近地点/搜索结果：名称、地址
 */
public class NearByAdapter extends BaseAdapter {

	private List<NearbyBean> list;
	private LayoutInflater mInflater;

	public NearByAdapter(Context context, List<NearbyBean> list) {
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
			convertView = mInflater.inflate(R.layout.nearby_item, parent, false);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.address = (TextView) convertView.findViewById(R.id.address_text);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		NearbyBean nearbyBean = list.get(position);
		holder.name.setText(nearbyBean.getName());
		holder.address.setText(nearbyBean.getAddress());
		return convertView;
	}

	private final class ViewHolder {
		TextView name;
		TextView address;
	}
}
