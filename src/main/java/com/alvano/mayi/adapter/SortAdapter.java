/*
 * Feeds a city list grouped by first letter. The first character of each SupportsBean's title is
 * its section, getPositionForSection finds where a section starts, and getView shows the letter
 * header only on that first row. The list must already be sorted by title so that each letter's
 * rows are contiguous. Otherwise, rows of a letter that reappear after a gap would show no header.
 */
package com.alvano.mayi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.alvano.mayi.R;
import com.alvano.mayi.bean.SupportsBean;

import java.util.List;

/**
 * 城市列表：按首字母分组，每组第一行显示字母。
 * 分组为首字母（A-Z、#）的字符值，PinnedHeaderListView据此显示固定头。
 */
public class SortAdapter extends BaseAdapter implements SectionIndexer,
		AbsListView.OnScrollListener {

	private List<SupportsBean> list;
	private LayoutInflater mInflater;

	public SortAdapter(Context context, List<SupportsBean> list) {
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
			convertView = mInflater.inflate(R.layout.sort_item, parent, false);
			holder = new ViewHolder();
			holder.catalog = (TextView) convertView.findViewById(R.id.catalog);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		SupportsBean supportsBean = list.get(position);
		// 该组第一行显示字母
		if (position == getPositionForSection(getSectionForPosition(position))) {
			holder.catalog.setVisibility(View.VISIBLE);
			holder.catalog.setText(supportsBean.getmTitle());
		} else {
			holder.catalog.setVisibility(View.GONE);
		}
		holder.title.setText(supportsBean.getName());
		return convertView;
	}

	/**
	 * 该位置所在分组（首字母的字符值）
	 */
	@Override
	public int getSectionForPosition(int position) {
		// Returns the char code, for example 65 for A. An empty title would make charAt(0) throw.
		return list.get(position).getmTitle().charAt(0);
	}

	/**
	 * 该分组第一次出现的位置，没有时返回-1
	 */
	@Override
	public int getPositionForSection(int section) {
		// Scans from the top on every call, so binding a row costs time proportional to the list
		// length.
		for (int i = 0; i < getCount(); i++) {
			if (list.get(i).getmTitle().charAt(0) == section) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public Object[] getSections() {
		return null;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	// 固定头由PinnedHeaderListView绘制时按第一个可见行更新
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	private final class ViewHolder {
		TextView catalog;
		TextView title;
	}
}
