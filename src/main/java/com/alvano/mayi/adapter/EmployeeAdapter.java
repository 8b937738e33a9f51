/*
 * Binds each EmployeeBean to an employee_item row, reusing recycled rows through a ViewHolder tag.
 * The avatar URL goes to a single ImageLoader created with the adapter and used for every row. The
 * list is read on every call and is never copied or changed here.
 */
package com.alvano.mayi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvano.mayi.R;
import com.alvano.mayi.bean.EmployeeBean;
import com.alvano.mayi.tools.imgcache.ImageLoader;

import java.util.List;

/**
 * 订单的服务人员列表：头像、姓名、工号
 */
public class EmployeeAdapter extends BaseAdapter {

	private List<EmployeeBean> list;
	private LayoutInflater mInflater;
	// 图片缓存器
	private ImageLoader imageLoader;

	public EmployeeAdapter(Context context, List<EmployeeBean> list) {
		this.list = list;
		this.mInflater = LayoutInflater.from(context);
		this.imageLoader = new ImageLoader(context);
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
		// Child views are looked up only when a row is first inflated; later binds read them from
		// the tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.employee_item, parent, false);
			holder = new ViewHolder();
			holder.head = (ImageView) convertView.findViewById(R.id.employee_head);
			holder.name = (TextView) convertView.findViewById(R.id.employee_name);
			holder.jobCode = (TextView) convertView.findViewById(R.id.employee_code);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		EmployeeBean employeeBean = list.get(position);
		holder.name.setText(employeeBean.getName());
		// A null job code appears as the text null after the prefix, because string concatenation
		// converts it.
		holder.jobCode.setText("工号：" + employeeBean.getJob_code());
		// Called on every bind, including for recycled rows, so the loader is always asked for the
		// current employee's image URL.
		imageLoader.DisplayImage(employeeBean.getImage(), holder.head);
		return convertView;
	}

	private final class ViewHolder {
		ImageView head;
		TextView name;
		TextView jobCode;
	}
}
