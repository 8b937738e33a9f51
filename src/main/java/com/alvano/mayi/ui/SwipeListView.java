package com.alvano.mayi.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * 行可左滑的 ListView：按下时记住手指下的 SwipeItemView（同时收起上一个滑开的行），
 * 横向拖动交给该行处理。
 */
public class SwipeListView extends ListView {

	// 当前获得触摸的行，可能为 null
	public static SwipeItemView mFocusedItemView;

	public SwipeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			int position = pointToPosition((int) ev.getX(), (int) ev.getY());
			View child = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
			if (mFocusedItemView != null && mFocusedItemView != child) {
				mFocusedItemView.shrink();
			}
			mFocusedItemView = child instanceof SwipeItemView ? (SwipeItemView) child : null;
			if (mFocusedItemView != null) {
				mFocusedItemView.onRequireTouchEvent(ev);
			}
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE && mFocusedItemView != null
				&& mFocusedItemView.onRequireTouchEvent(ev)) {
			// 横向滑动开始，后面的事件由 onTouchEvent 处理
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() != MotionEvent.ACTION_DOWN && mFocusedItemView != null
				&& mFocusedItemView.onRequireTouchEvent(ev)) {
			// 行在横向滑动：列表不滚动也不算点击
			MotionEvent cancel = MotionEvent.obtain(ev);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			super.onTouchEvent(cancel);
			cancel.recycle();
			return true;
		}
		return super.onTouchEvent(ev);
	}
}
