package com.alvano.mayi.ui;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.alvano.mayi.R;

/**
 * 可左滑的列表行：内容在左，删除区 R.id.holder 在右侧屏幕外，左滑把它露出来。
 * 滑动由 SwipeListView 通过 onRequireTouchEvent 交给它。
 */
public class SwipeItemView extends LinearLayout {

	// 0：已收起 1：开始滑动 2：条目已滑开
	private static final int SLIDE_STATUS_OFF = 0;
	private static final int SLIDE_STATUS_START_SCROLL = 1;
	private static final int SLIDE_STATUS_ON = 2;

	private FrameLayout mViewContent;
	private View mHolder;
	private Scroller mScroller;
	private OnSlideListener mOnSlideListener;
	private int mTouchSlop;
	private float mDownX;
	private float mDownY;
	private int mStartScrollX;
	private boolean mSliding;

	public interface OnSlideListener {
		void onSlide(View view, int status);
	}

	public SwipeItemView(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		View.inflate(context, R.layout.swipe_item_view, this);
		mViewContent = (FrameLayout) findViewById(R.id.view_content);
		mHolder = findViewById(R.id.holder);
	}

	public void setContentView(View view) {
		mViewContent.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	public void setOnSlideListener(OnSlideListener onSlideListener) {
		mOnSlideListener = onSlideListener;
	}

	/** 收起 */
	public void shrink() {
		if (getScrollX() != 0 || !mScroller.isFinished()) {
			mScroller.abortAnimation();
			smoothScrollTo(0);
			if (mOnSlideListener != null) {
				mOnSlideListener.onSlide(this, SLIDE_STATUS_OFF);
			}
		}
	}

	private void open() {
		smoothScrollTo(mHolder.getWidth());
		if (mOnSlideListener != null) {
			mOnSlideListener.onSlide(this, SLIDE_STATUS_ON);
		}
	}

	/**
	 * 处理列表转来的触摸事件，横向滑动时返回 true（列表不再把它当作点击或纵向滚动）。
	 */
	boolean onRequireTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (!mScroller.isFinished()) {
				mScroller.abortAnimation();
			}
			mDownX = x;
			mDownY = y;
			mStartScrollX = getScrollX();
			mSliding = false;
			return false;
		case MotionEvent.ACTION_MOVE:
			if (!mSliding && Math.abs(x - mDownX) > mTouchSlop
					&& Math.abs(x - mDownX) > Math.abs(y - mDownY)) {
				mSliding = true;
				if (mOnSlideListener != null) {
					mOnSlideListener.onSlide(this, SLIDE_STATUS_START_SCROLL);
				}
			}
			if (mSliding) {
				int scrollX = mStartScrollX + (int) (mDownX - x);
				scrollTo(Math.max(0, Math.min(scrollX, mHolder.getWidth())), 0);
			}
			return mSliding;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mSliding) {
				mSliding = false;
				if (getScrollX() > mHolder.getWidth() / 2) {
					open();
				} else {
					shrink();
				}
				return true;
			}
			return false;
		}
		return false;
	}

	private void smoothScrollTo(int destX) {
		int dx = destX - getScrollX();
		mScroller.startScroll(getScrollX(), 0, dx, 0, Math.abs(dx) * 3);
		removeCallbacks(mScrollRunnable);
		postOnAnimation(mScrollRunnable);
	}

	// 每一帧按 Scroller 的位置滚动，直到结束
	private final Runnable mScrollRunnable = new Runnable() {
		@Override
		public void run() {
			if (mScroller.computeScrollOffset()) {
				scrollTo(mScroller.getCurrX(), 0);
				postOnAnimation(this);
			}
		}
	};
}
