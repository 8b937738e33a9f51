package com.alvano.mayi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alvano.mayi.R;
import com.alvano.mayi.bean.ItemServiceBean;

import java.math.BigDecimal;
import java.util.List;

/**
 * Adapter for bill lines: item name, "X" plus unit count, and line total. With isYje true the
 * total is left blank.
 */
public class PayAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private List<ItemServiceBean> list;
	private boolean isYje;

	public PayAdapter(Context context, List<ItemServiceBean> lists,
			boolean isYje) {
		// Cache the LayoutInflate to avoid asking for a new one each time.
		mInflater = LayoutInflater.from(context);
		list = lists;
		this.isYje = isYje;
	}

	/**
	 * add and remove do not call notifyDataSetChanged; callers must notify.
	 */
	public void add(ItemServiceBean item) {
		list.add(item);
	}

	public void remove(int position) {
		list.remove(position);
	}

	public int getCount() {
		return list.size();
	}

	public ItemServiceBean getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView,
			ViewGroup parent) {
		// ViewHolder就像是一个记事本，用来临时记录数据，
		// 每设置完一次值之后，会被放进convertView中。这样做的作用是
		// 避免ListView以及其包含的一些组件实例化和重新设置值。
		// 这个类也提高了程序的性能。是代替对象用的。

		ViewHolder holder;
		// Check to see if we can reuse a convertView or not.
		if (convertView == null) {
			// When convertView is not null, we can reuse it directly, there is
			// no need
			// to re-inflate it. We only inflate a new View when the convertView
			// supplied by ListView is null.
			convertView = mInflater.inflate(R.layout.pay_item, parent, false);

			// Creates a ViewHolder and store references to the child
			// views
			// we want to bind data to.
			holder = new ViewHolder();

			holder.order_item = (TextView) convertView
					.findViewById(R.id.order_item);
			holder.order_count = (TextView) convertView
					.findViewById(R.id.order_count);
			holder.price_count = (TextView) convertView
					.findViewById(R.id.price_count);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		ItemServiceBean itemServiceBean = list.get(position);
		holder.order_item.setText(itemServiceBean.getItem_name());
		holder.order_count.setText("X" + itemServiceBean.getUnit_number());
		
		BigDecimal total = multiply(itemServiceBean.getPrice(), itemServiceBean.getUnit_number());
		
		if (isYje) {
			holder.price_count.setText("");
		} else {
			// The total is truncated toward zero to a whole number: 12.5 × 3 = 37.50 shows as ￥37.
			int price_count = (int)Double.parseDouble(total.toString());
			holder.price_count.setText("￥" + price_count);
		}
		return convertView;
	}

	public final class ViewHolder {
		public TextView order_item;
		public TextView order_count;
		public TextView price_count;
	}
	
	public static BigDecimal getBigDecimal(double num) {
		// new BigDecimal(double) keeps the exact binary value, so 0.1 becomes
		// 0.1000000000000000055…. The scale-2 rounding in multiply absorbs the extra digits.
		return new BigDecimal(num);
		
	}

	
	public static BigDecimal multiply(double num1, double num2) {
		BigDecimal big1 = getBigDecimal(num1);
		BigDecimal big2 = getBigDecimal(num2);
		// Half-even rounding to two decimals: 1.125 becomes 1.12 and 1.135 becomes 1.14.
		return big1.multiply(big2).setScale(2, BigDecimal.ROUND_HALF_EVEN);
		
	}
}
