package com.alvano.mayi.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import com.alvano.mayi.R;

/**
 * ViewPager 的标签条：标题是布局里写在它里面的子 View（如 TextView，每页一个），
 * 在当前页标题下面画一条线，随翻页移动；点击标题切换页面；
 * ViewPager 的三个回调转给 PageChangeListener。
 */
public class ViewPagerIndicator extends LinearLayout {

	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int mLineHeight;
	private ViewPager mViewPager;
	private PageChangeListener onPageChangeListener;
	private int mPosition;
	private float mOffset;

	public interface PageChangeListener {
		void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

		void onPageSelected(int position);

		void onPageScrollStateChanged(int state);
	}

	public ViewPagerIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setColor(getResources().getColor(R.color.purple));
		mLineHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3,
				getResources().getDisplayMetrics());
	}

	public void setOnPageChangeListener(PageChangeListener onPageChangeListener) {
		this.onPageChangeListener = onPageChangeListener;
	}

	public void setViewPager(ViewPager viewPager, int position) {
		mViewPager = viewPager;
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				mPosition = position;
				mOffset = positionOffset;
				invalidate();
				if (onPageChangeListener != null) {
					onPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
				}
			}

			@Override
			public void onPageSelected(int position) {
				if (onPageChangeListener != null) {
					onPageChangeListener.onPageSelected(position);
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				if (onPageChangeListener != null) {
					onPageChangeListener.onPageScrollStateChanged(state);
				}
			}
		});
		for (int i = 0; i < getChildCount(); i++) {
			final int index = i;
			getChildAt(i).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mViewPager.setCurrentItem(index);
				}
			});
		}
		viewPager.setCurrentItem(position);
		mPosition = position;
		mOffset = 0;
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		int count = getChildCount();
		if (count == 0 && mViewPager != null && mViewPager.getAdapter() != null) {
			count = mViewPager.getAdapter().getCount();
		}
		if (count == 0) {
			return;
		}
		float tabWidth = getWidth() / (float) count;
		float left = (mPosition + mOffset) * tabWidth;
		canvas.drawRect(left, getHeight() - mLineHeight, left + tabWidth, getHeight(), mPaint);
	}
}
