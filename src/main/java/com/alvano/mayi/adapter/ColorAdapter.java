/*
 * Shows a plain list of colour names and turns a tap on any row into a Message for the given
 * Handler. The list is held by reference, so changing its contents changes what getCount and
 * getItem report.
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

import java.util.List;

/**
 * 车身颜色列表：点击一行通知handler what=1（color 颜色名，key 行号）
 */
public class ColorAdapter extends BaseAdapter {

	private List<String> colors;
	private LayoutInflater mInflater;
	private Handler handler;

	public ColorAdapter(List<String> colors, Context context, Handler handler) {
		this.colors = colors;
		this.handler = handler;
		this.mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return colors.size();
	}

	@Override
	public Object getItem(int position) {
		return colors.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as it is, and only its text and click listener are replaced.
		// The listener must be rebound on every call because it captures this call's position.
		View view = convertView;
		if (view == null) {
			view = mInflater.inflate(R.layout.color_item, parent, false);
		}
		TextView colorText = (TextView) view.findViewById(R.id.color_text);
		colorText.setText(colors.get(position));
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				// The name is read again when the tap happens, so the message carries whatever the
				// list holds at that index at that moment.
				bundle.putString("color", colors.get(position));
				bundle.putInt("key", position);
				Message msg = new Message();
				msg.what = 1;
				msg.setData(bundle);
				handler.sendMessage(msg);
			}
		});
		return view;
	}
}
