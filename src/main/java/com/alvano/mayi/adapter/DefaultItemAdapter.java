/*
 * Base adapter for lists where each row can be made the default or deleted. Subclasses only map an
 * item to its text, id and default flag, and every tap becomes a Handler message that the owner
 * acts on. Rows are SwipeItemView wrappers around the default_item layout. The adapter remembers
 * the last row slid open so that sliding another row closes it. setList swaps the list without
 * notifying the view.
 */
package com.alvano.mayi.adapter;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alvano.mayi.R;
import com.alvano.mayi.ui.SwipeItemView;
import com.alvano.mayi.ui.SwipeListView;

import java.util.List;

/**
 * 常用地址和车辆列表：每行左滑露出删除区，点击右侧“设为默认”修改默认项。
 * 通知handler：what=1 设为默认（id、position、mark），what=2 删除（id、position）。
 */
public abstract class DefaultItemAdapter<T> extends BaseAdapter {

	private List<T> list;
	private Context context;
	private LayoutInflater mInflater;
	private Handler handler;
	/**
	 * Set by the slide listener when a row reports status 2, and never cleared. The next different
	 * row that slides shrinks it first.
	 */
	private SwipeItemView mLastSlideViewWithStatusOn;
	// 默认项的文字，如“默认地址”
	private String defaultText;

	public DefaultItemAdapter(List<T> list, Context context, Handler handler,
			String defaultText) {
		this.list = list;
		this.defaultText = defaultText;
		this.context = context;
		this.handler = handler;
		this.mInflater = LayoutInflater.from(context);
	}

	public void setList(List<T> list) {
		this.list = list;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, but getItem and getView still need a non-null list.
		return list != null ? list.size() : 0;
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// The cast relies on every recycled view having come from this method, so convertView is
		// always a SwipeItemView that carries a ViewHolder tag.
		SwipeItemView itemView = (SwipeItemView) convertView;
		if (itemView == null) {
			View view = mInflater.inflate(R.layout.default_item, parent, false);
			itemView = new SwipeItemView(context);
			itemView.setContentView(view);
			holder = new ViewHolder();
			holder.text = (TextView) itemView.findViewById(R.id.item_text);
			holder.isDefault = (TextView) itemView.findViewById(R.id.default_text);
			holder.deleteHold = (ViewGroup) itemView.findViewById(R.id.holder);
			// 同一时间只保留一行滑开
			itemView.setOnSlideListener(new SwipeItemView.OnSlideListener() {
				@Override
				public void onSlide(View view, int status) {
					if (mLastSlideViewWithStatusOn != null
							&& mLastSlideViewWithStatusOn != view) {
						mLastSlideViewWithStatusOn.shrink();
					}
					// 2：条目已滑开
					if (status == 2) {
						mLastSlideViewWithStatusOn = (SwipeItemView) view;
					}
				}
			});
			itemView.setTag(holder);
		} else {
			holder = (ViewHolder) itemView.getTag();
		}
		// The row focused in SwipeListView is shrunk on every bind, so a row left slid open for
		// one item is closed before it shows another item.
		if (SwipeListView.mFocusedItemView != null) {
			SwipeListView.mFocusedItemView.shrink();
		}

		final T item = list.get(position);
		holder.text.setText(text(item));
		// Only the value 1 counts as default. Any other value shows the set-as-default prompt in
		// the second colour.
		if (ifDefault(item) == 1) {
			holder.isDefault.setText(defaultText);
			holder.isDefault.setTextColor(context.getResources().getColor(R.color.purple));
		} else {
			holder.isDefault.setText("设为默认");
			holder.isDefault.setTextColor(context.getResources().getColor(R.color.two));
		}
		// 设为默认：已是默认项时mark为0，只刷新列表
		holder.isDefault.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				// position is the index at bind time and goes stale if the list changes before the
				// tap. id is tied to the item itself.
				bundle.putInt("id", id(item));
				bundle.putInt("position", position);
				bundle.putInt("mark", ifDefault(item) == 1 ? 0 : 1);
				Message msg = new Message();
				msg.what = 1;
				msg.setData(bundle);
				handler.sendMessage(msg);
			}
		});
		// 删除
		holder.deleteHold.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putInt("id", id(item));
				bundle.putInt("position", position);
				Message msg = new Message();
				msg.what = 2;
				msg.setData(bundle);
				handler.sendMessage(msg);
			}
		});
		return itemView;
	}

	// 行的文字
	protected abstract String text(T item);

	/**
	 * The item's id, sent in both the set-default message and the delete message.
	 */
	protected abstract int id(T item);

	/**
	 * A value of 1 marks the default item. It drives the row label, the label colour and the mark
	 * value sent on a tap.
	 */
	protected abstract int ifDefault(T item);

	/**
	 * Cached child views of one row, stored as the SwipeItemView's tag.
	 */
	private final class ViewHolder {
		TextView text;
		TextView isDefault;
		ViewGroup deleteHold;
	}
}
