/*
 * Binds a list of OrderBeans to order_item rows, formats each reservation time, and picks an
 * action icon from the order status. Taps on the icon go as Messages to the
 * OrderFragment.MyOrderHandler held by AntApplication, and the what code names the action: 1
 * cancel, 2 confirm, 3 pay, 4 evaluate, 5 share. Messages are passed to handleMessage directly, so
 * they run at once on the clicking thread and are not queued. A confirmed cancel collapses the row
 * with a height animation, then removes the order when the animation ends. It also flags the row's
 * holder so getView inflates a new row instead of reusing the squashed one.
 */
package com.alvano.mayi.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvano.mayi.R;
import com.alvano.mayi.application.AntApplication;
import com.alvano.mayi.bean.OrderBean;
import com.alvano.mayi.fragment.OrderFragment;
import com.alvano.mayi.tools.Tools;

import java.util.List;

public class OrderAdapter extends BaseAdapter {
	/** 列表项动画持续毫秒 */
	static final int ANIMATION_DURATION = 200;
	private LayoutInflater mInflater;
	private Context context;
	private List<OrderBean> orderBeans;
	private AntApplication application;
	/**
	 * May still be null when the adapter is built; getView fetches it again while it is null.
	 */
	private OrderFragment.MyOrderHandler orderHandler;

	public OrderAdapter(Context context, List<OrderBean> orderBeanList) {
		// Cache the LayoutInflate to avoid asking for a new one each time.
		mInflater = LayoutInflater.from(context);
		this.context = context;
		this.orderBeans = orderBeanList;
		this.application = (AntApplication) context.getApplicationContext();
		orderHandler = application.getOrderHandler();
	}

	public void changeData(List<OrderBean> orderBeanList) {
		// The check is on the current list, not the argument, so an adapter built with a null list
		// ignores every later call.
		if (orderBeans != null) {
			this.orderBeans = orderBeanList;
			notifyDataSetChanged();
		}
	}

	public int getCount() {
		return orderBeans.size();
	}

	public Object getItem(int position) {
		return orderBeans.get(position);
	}

	public long getItemId(int position) {
		// Ids are positions, so they shift after deleteCell removes an order.
		return position;
	}

	public View getView(final int position, View convertView,
			ViewGroup parent) {
		final View view;
		System.out.println("view = convertView,getView：" + position);
		if (convertView == null) {
			// When convertView is not null, we can reuse it directly, there is
			// no need
			// to re-inflate it. We only inflate a new View when the
			// convertView
			// supplied by ListView is null.
			view = mInflater.inflate(R.layout.order_item, parent, false);
			setViewHolder(view);
		} else {
			// A row collapsed by deleteCell has a squashed height and is GONE; needInflate makes
			// getView drop it and inflate a fresh row.
			if (((ViewHolder) convertView.getTag()).needInflate) {
				view = mInflater.inflate(R.layout.order_item, parent, false);
				setViewHolder(view);
			} else
				view = convertView;
		}

		ViewHolder holder = (ViewHolder) view.getTag();
		final OrderBean orderBean = orderBeans.get(position);
		holder.number.setText(orderBean.getOrder_code());
		// When getService returns null, the type label is left as it was.
		if (Tools.getService(context, orderBean.getService_code()) != null) {
			holder.type.setText(Tools.getService(context,
					orderBean.getService_code()));
		}
		// reserve_time must be at least 14 characters in year-month-day-hour-minute-second digit
		// order, or substring throws; for example "12345678901234" becomes "1234/56/78 90:12:34".
		String times = orderBean.getReserve_time();
		String year = times.substring(0, 4);
		String month = times.substring(4, 6);
		String day = times.substring(6, 8);
		String hour = times.substring(8, 10) + ":" + times.substring(10, 12)
				+ ":" + times.substring(12, 14);
		String server_time = year + "/" + month + "/" + day + " " + hour;
		holder.time.setText(server_time);
		if (orderHandler == null) {
			orderHandler = application.getOrderHandler();
		}
		// Clears any listener left from a recycled row, so statuses that set none (2, 3, 4, 99,
		// already shared) don't fire another order's action.
		holder.pay_type.setOnClickListener(null);
		switch (orderBean.getStatus()) {
		// 待派单
		case 1:
			holder.pay_type.setImageResource(R.mipmap.cancel_order);
			holder.pay_type.setClickable(false);
			holder.pay_type.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The row view is passed so deleteCell can animate it. The service code
					// travels as the dialog's order_code.
					dialog(view, position, orderBean.getId(),
							orderBean.getService_code());
				}
			});
			break;
		// 已派单
		case 2:
			holder.pay_type.setImageResource(R.mipmap.dispatch_order);
			holder.pay_type.setFocusable(false);
			break;
		// 已到达
		case 3:
			holder.pay_type.setImageResource(R.mipmap.arrived);
			holder.pay_type.setFocusable(false);
			break;
		// 执行中
		case 4:
			holder.pay_type.setImageResource(R.mipmap.working);
			holder.pay_type.setFocusable(false);
			break;
		// 待确认
		case 5:
			holder.pay_type.setImageResource(R.mipmap.confirm_pay);
			holder.pay_type.setFocusable(false);
			holder.pay_type.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Status 5 sends what 2, with the service code under the key "order_code".
					Message msg = new Message();
					msg.what = 2;
					Bundle b = new Bundle();
					b.putInt("order_id", orderBean.getId());
					b.putString("order_code", orderBean.getService_code());
					b.putInt("position", position);
					msg.setData(b);
					orderHandler.handleMessage(msg);
				}
			});
			break;
		// 已完成
		case 6:
			// Status 6 is checked in order: unpaid shows pay (what 3), then not evaluated (what
			// 4), then not shared (what 5); a shared order gets no action.
			if (orderBean.getFinish() == 0) {
				holder.pay_type.setImageResource(R.mipmap.pay);
				holder.pay_type.setFocusable(false);
				holder.pay_type.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Message msg = new Message();
						msg.what = 3;
						Bundle b = new Bundle();
						b.putInt("order_id", orderBean.getId());
						b.putString("order_code", orderBean.getService_code());
						b.putInt("position", position);
						msg.setData(b);
						orderHandler.handleMessage(msg);
					}
				});
			} else {
				if (orderBean.getEvaluate() == 0) {
					holder.pay_type.setImageResource(R.mipmap.wait_evaluate);
					holder.pay_type.setFocusable(false);
					holder.pay_type.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							Message msg = new Message();
							msg.what = 4;
							Bundle b = new Bundle();
							b.putInt("order_id", orderBean.getId());
							b.putString("order_code",
									orderBean.getService_code());
							b.putInt("position", position);
							msg.setData(b);
							orderHandler.handleMessage(msg);
						}
					});
				} else {
					if (orderBean.getShare() == 0) {
						holder.pay_type.setImageResource(R.mipmap.share_order);
						holder.pay_type.setFocusable(false);
						holder.pay_type.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {

								Message msg = new Message();
								msg.what = 5;
								Bundle b = new Bundle();
								b.putInt("order_id", orderBean.getId());
								// The share message puts the service code under "serviceCode"
								// rather than "order_code".
								b.putInt("position", position);
								b.putString("serviceCode",
										orderBean.getService_code());
								msg.setData(b);
								orderHandler.handleMessage(msg);
							}
						});
					} else {
						holder.pay_type.setImageResource(R.mipmap.shared);
						holder.pay_type.setFocusable(false);
					}
				}
			}
			break;
		// 已取消
		case 99:
			holder.pay_type.setImageResource(R.mipmap.cancelled);
			holder.pay_type.setFocusable(false);
			break;
		default:
			break;
		}
		return view;
	}

	private void setViewHolder(View view) {
		ViewHolder vh = new ViewHolder();
		vh.number = (TextView) view.findViewById(R.id.number);
		vh.type = (TextView) view.findViewById(R.id.type);
		vh.time = (TextView) view.findViewById(R.id.time);
		vh.pay_type = (ImageView) view.findViewById(R.id.pay);
		// Every new holder starts with needInflate false, so a fresh row is reused normally.
		vh.needInflate = false;
		view.setTag(vh);
	}

	private void deleteCell(final View v, final int index) {
		Animation.AnimationListener al = new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				// Only emptiness is checked; index is the position captured when the row was
				// bound.
				if (orderBeans.size() > 0) {
					orderBeans.remove(index);
				}
				((ViewHolder) v.getTag()).needInflate = true;
				notifyDataSetChanged();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}
		};

		collapse(v, al);
	}

	/**
	 * 收缩动画，高度渐变为0
	 */
	private void collapse(final View v, Animation.AnimationListener al) {
		// Height from the last measure pass. Each frame sets height to initial minus its
		// interpolated share: 120 px at 0.25 gives 120 - 30 = 90. At exactly 1 the row is hidden
		// instead.
		final int initialHeight = v.getMeasuredHeight();
		Animation anim = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime,
					Transformation t) {
				if (interpolatedTime == 1) {
					v.setVisibility(View.GONE);
				} else {
					v.getLayoutParams().height = initialHeight
							- (int) (initialHeight * interpolatedTime);
					v.requestLayout();
				}
			}

			@Override
			public boolean willChangeBounds() {
				// Tells the framework that the animation changes layout bounds, since the height
				// is resized every frame.
				return true;
			}
		};
		if (al != null) {
			anim.setAnimationListener(al);
		}
		anim.setDuration(ANIMATION_DURATION);
		v.startAnimation(anim);
	}

	private void dialog(final View view, final int position, final int order_id,
			final String service_code) {

		Dialog alertDialog = new AlertDialog.Builder(context)
				.setTitle(context.getString(R.string.order_cancel))
				.setMessage(context.getString(R.string.order_cancel_confirm))
				.setPositiveButton(context.getString(R.string.confirm),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {

								// The collapse starts first, but the order leaves the list only
								// when the animation ends, after the handler has already received
								// message 1.
								deleteCell(view, position);
								// With no handler, the cancel only removes the row locally.
								if (orderHandler != null) {

									Message msg = new Message();
									msg.what = 1;
									Bundle b = new Bundle();
									b.putInt("order_id", order_id);
									b.putString("order_code", service_code);
									b.putInt("position", position);
									msg.setData(b);
									orderHandler.handleMessage(msg);
								}

							}
						})
				.setNegativeButton(context.getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).create();
		alertDialog.show();
	}

	public final class ViewHolder {
		public TextView number;
		public TextView type;
		public TextView time;
		public ImageView pay_type;
		public boolean needInflate;
	}
}
