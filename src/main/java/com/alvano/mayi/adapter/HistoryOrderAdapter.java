/*
 * Renders history orders into history_order_item rows. The order code is shown as is, and the
 * service name comes from Tools.getService using the service code. The reserve time is reformatted
 * and the numeric status is turned into a label by getStatus. The context is kept only for the
 * service lookup.
 */
package com.alvano.mayi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alvano.mayi.R;
import com.alvano.mayi.bean.HistoryOrderBean;
import com.alvano.mayi.tools.Tools;

import java.util.List;

/**
 * 历史订单列表：订单号、服务类型、预约时间、订单状态
 */
public class HistoryOrderAdapter extends BaseAdapter {

	private Context context;
	private List<HistoryOrderBean> list;
	private LayoutInflater mInflater;

	public HistoryOrderAdapter(Context context, List<HistoryOrderBean> list) {
		this.context = context;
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
			convertView = mInflater.inflate(R.layout.history_order_item, parent, false);
			holder = new ViewHolder();
			holder.number = (TextView) convertView.findViewById(R.id.number);
			holder.type = (TextView) convertView.findViewById(R.id.type);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			holder.status = (TextView) convertView.findViewById(R.id.status);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		HistoryOrderBean orderBean = list.get(position);
		holder.number.setText(orderBean.getOrder_code());
		holder.type.setText(Tools.getService(context, orderBean.getService_code()));
		// 预约时间 yyyyMMddHHmmss 显示为 yyyy/MM/dd HH:mm:ss
		String times = orderBean.getReserve_time();
		// Needs at least 14 characters: a shorter string makes substring throw
		// StringIndexOutOfBoundsException, and anything after the 14th character is dropped. For
		// example, 01234567890123 becomes 0123/45/67 89:01:23.
		String server_time = times.substring(0, 4) + "/" + times.substring(4, 6)
				+ "/" + times.substring(6, 8) + " " + times.substring(8, 10)
				+ ":" + times.substring(10, 12) + ":" + times.substring(12, 14);
		holder.time.setText(server_time);
		holder.status.setText(getStatus(orderBean.getStatus()));
		return convertView;
	}

	/**
	 * Maps the status codes listed on OrderBean to display labels. Any other code, including 0,
	 * yields an empty string, so the status cell is blank.
	 */
	private String getStatus(int status) {
		switch (status) {
		case 1:
			return "待派单";
		case 2:
			return "已派单";
		case 3:
			return "已到达";
		case 4:
			return "执行中";
		case 5:
			return "待确认";
		case 6:
			return "已完成";
		case 99:
			return "已取消";
		default:
			return "";
		}
	}

	private final class ViewHolder {
		TextView number;
		TextView type;
		TextView time;
		TextView status;
	}
}
