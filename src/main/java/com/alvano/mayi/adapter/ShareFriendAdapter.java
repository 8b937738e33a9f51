/*
 * Lists orders in friend_item rows showing code, service label, formatted reservation time and a
 * share area. Tapping share opens a confirmation dialog that can't be dismissed without a button.
 * On confirm it sends a Message with what 1 to the caller's Handler, carrying the service code,
 * order id and row position. sendMessage queues the message, so the handler reacts later on its
 * own looper, not inside the click. The adapter never changes its list; the caller owns it and
 * keeps it in step with the screen.
 */
package com.alvano.mayi.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvano.mayi.R;
import com.alvano.mayi.bean.OrderBean;

import java.util.List;

public class ShareFriendAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private Context context;
	private List<OrderBean> orderBeans;
	/**
	 * Receives share confirmations; it must be non-null by the time a user confirms a share.
	 */
	private Handler handler;

	public ShareFriendAdapter(Context context, List<OrderBean> orderBeanList,
			Handler handler) {
		// Cache the LayoutInflate to avoid asking for a new one each time.
		mInflater = LayoutInflater.from(context);
		this.context = context;
		this.handler = handler;
		this.orderBeans = orderBeanList;
	}

	public int getCount() {
		return orderBeans.size();
	}

	public Object getItem(int position) {
		return orderBeans.get(position);
	}

	public long getItemId(int position) {
		// Ids are list positions, so they are stable only while the caller leaves the list
		// unchanged.
		return position;
	}

	public View getView(final int position, View convertView,
			ViewGroup parent) {
		final View view;

		if (convertView == null) {
			// When convertView is not null, we can reuse it directly, there is
			// no need
			// to re-inflate it. We only inflate a new View when the
			// convertView
			// supplied by ListView is null.
			view = mInflater.inflate(R.layout.friend_item, parent, false);
			setViewHolder(view);
		} else {
			// Reused rows keep their holder, and every field below is overwritten on each bind.
			view = convertView;
		}

		ViewHolder holder = (ViewHolder) view.getTag();
		final OrderBean orderBean = orderBeans.get(position);
		holder.number.setText(orderBean.getOrder_code());
		// Service ids 10 to 19 map to fixed labels. Any other id clears the label, so a recycled
		// row shows no earlier order's service.
		switch (orderBean.getService_id()) {
		case 10:
			holder.type.setText("家庭保洁");
			break;
		case 11:
			holder.type.setText("家电清洗");
			break;
		case 12:
			holder.type.setText("新居开荒");
			break;
		case 13:
			holder.type.setText("搬家服务");
			break;
		case 14:
			holder.type.setText("上门洗车");
			break;
		case 15:
			holder.type.setText("专业除螨");
			break;
		case 16:
			holder.type.setText("衣服干洗");
			break;
		case 17:
			holder.type.setText("管道疏通");
			break;
		case 18:
			holder.type.setText("生活商城");
			break;
		case 19:
			holder.type.setText("伊嘉尔干洗");
			break;
		default:
			holder.type.setText("");
			break;
		}
		// reserve_time needs at least 14 characters; "12345678901234" becomes "1234/56/78
		// 90:12:34", and a shorter string throws StringIndexOutOfBoundsException.
		String times = orderBean.getReserve_time();
		String year = times.substring(0, 4);
		String month = times.substring(4, 6);
		String day = times.substring(6, 8);
		String hour = times.substring(8, 10) + ":" + times.substring(10, 12)
				+ ":" + times.substring(12, 14);
		String server_time = year + "/" + month + "/" + day + " " + hour;
		holder.time.setText(server_time);

		// A new listener is set on every bind, replacing the recycled one, so the orderBean and
		// position it captures belong to the row now shown.
		holder.share.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage("是否晒朋友圈");
				builder.setPositiveButton(R.string.confirm,new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							

							Message message = new Message();
							message.what = 1;
							Bundle bundle = new Bundle();
							bundle.putString("serviceCode", orderBean.getService_code());
							bundle.putInt("orderId", orderBean.getId());
							bundle.putInt("position", position);
							message.setData(bundle);
							
							// The message is queued rather than handled here, so the receiving
							// code must read position against the list as it is when the message
							// arrives.
							handler.sendMessage(message);

						}
					});
				builder.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {

							}
						});
				// Back or a tap outside won't close the dialog; the user must pick confirm or
				// cancel.
				builder.setCancelable(false);
				builder.show();

			}
		});

		return view;
	}

	public final class ViewHolder {
		public TextView number;
		public TextView type;
		public TextView time;
		public LinearLayout share;
	}

	/**
	 * The holder is stored as the row's tag and read back by getView, so the lookups run only once
	 * per inflated row.
	 */
	private void setViewHolder(View view) {
		ViewHolder vh = new ViewHolder();
		vh.number = (TextView) view.findViewById(R.id.number);
		vh.type = (TextView) view.findViewById(R.id.type);
		vh.time = (TextView) view.findViewById(R.id.time);
		vh.share = (LinearLayout) view.findViewById(R.id.share);
		view.setTag(vh);
	}

}
