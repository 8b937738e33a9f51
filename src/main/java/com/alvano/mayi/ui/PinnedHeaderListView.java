package com.alvano.mayi.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

/**
 * 顶部固定分组头的 ListView。适配器实现 SectionIndexer（分组即首字母的字符值），
 * 列表把第一个可见行所在分组的字母写进头部的第一个 TextView，画在列表顶部；
 * 下一组的第一行到达顶部时把头部推上去。
 */
public class PinnedHeaderListView extends ListView {

	private View mHeaderView;
	private boolean mHeaderVisible;
	private int mHeaderY;

	public PinnedHeaderListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPinnedHeader(View view) {
		mHeaderView = view;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (mHeaderView != null) {
			measureChild(mHeaderView, widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (mHeaderView != null) {
			mHeaderView.layout(0, 0, mHeaderView.getMeasuredWidth(), mHeaderView.getMeasuredHeight());
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		configureHeaderView();
		if (mHeaderVisible) {
			canvas.save();
			canvas.translate(0, mHeaderY);
			mHeaderView.draw(canvas);
			canvas.restore();
		}
	}

	private void configureHeaderView() {
		mHeaderVisible = false;
		ListAdapter adapter = getAdapter();
		if (adapter instanceof HeaderViewListAdapter) {
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		// 减去 addHeaderView 加入的行
		int position = getFirstVisiblePosition() - getHeaderViewsCount();
		if (mHeaderView == null || !(adapter instanceof SectionIndexer) || position < 0
				|| position >= adapter.getCount()) {
			return;
		}
		SectionIndexer indexer = (SectionIndexer) adapter;
		TextView text = findTextView(mHeaderView);
		String letter = String.valueOf((char) indexer.getSectionForPosition(position));
		if (text != null && !letter.equals(text.getText().toString())) {
			text.setText(letter);
			mHeaderView.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			mHeaderView.layout(0, 0, mHeaderView.getMeasuredWidth(), mHeaderView.getMeasuredHeight());
		}
		mHeaderY = 0;
		int next = position + 1;
		if (next < adapter.getCount()
				&& indexer.getPositionForSection(indexer.getSectionForPosition(next)) == next) {
			View first = getChildAt(0);
			if (first != null && first.getBottom() < mHeaderView.getHeight()) {
				mHeaderY = first.getBottom() - mHeaderView.getHeight();
			}
		}
		mHeaderVisible = true;
	}

	private static TextView findTextView(View view) {
		if (view instanceof TextView) {
			return (TextView) view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				TextView text = findTextView(group.getChildAt(i));
				if (text != null) {
					return text;
				}
			}
		}
		return null;
	}
}
