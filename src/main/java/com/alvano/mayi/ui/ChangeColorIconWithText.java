/*
 * Draws a tab as two overlaid layers, plain and selected, whose opacities always add up to 255.
 * The constructor reads the icon and text and prepares a tinted copy of the icon, onMeasure sizes
 * the view from a 24dp icon and 12sp text, and onDraw cross-fades the layers by mAlpha, which
 * setIconAlpha sets before asking for a redraw.
 */
package com.alvano.mayi.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.alvano.mayi.R;

/**
 * 底部标签：图标在上，文字在下。图标和文字取自布局的 android:src 和 android:text，
 * setIconAlpha(0..1) 把它从普通颜色渐变到选中颜色（R.color.purple）。
 */
public class ChangeColorIconWithText extends View {

	// obtainStyledAttributes 要求属性按 id 升序排列
	private static final int[] ATTRS = { android.R.attr.src, android.R.attr.text };
	private static final int PLAIN_COLOR = Color.GRAY;

	private Drawable mIcon;
	private Drawable mSelectedIcon;
	private String mText;
	private int mColor;
	private float mAlpha;
	private Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public ChangeColorIconWithText(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Index 0 of the TypedArray is src and index 1 is text, in ATTRS order.
		TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
		Drawable icon = a.getDrawable(0);
		CharSequence text = a.getText(1);
		a.recycle();
		mText = text == null ? null : text.toString();
		mColor = getResources().getColor(R.color.purple);
		if (icon != null) {
			// 选中的图标是同一张图染成选中颜色
			if (icon.getConstantState() != null) {
				// newDrawable gives a separate drawable and mutate gives it its own state, so the
				// tint stays off other uses of the same resource; without a constant state the tab
				// can only fade out.
				mSelectedIcon = icon.getConstantState().newDrawable(getResources()).mutate();
				mSelectedIcon.setColorFilter(mColor, PorterDuff.Mode.SRC_IN);
			}
			// mutate keeps the alpha changes made in onDraw from reaching other drawables loaded
			// from this resource.
			mIcon = icon.mutate();
		}
		mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
				getResources().getDisplayMetrics()));
		mTextPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setIconAlpha(float alpha) {
		mAlpha = alpha;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int iconSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24,
				getResources().getDisplayMetrics());
		int textWidth = mText == null ? 0 : (int) mTextPaint.measureText(mText);
		int textHeight = (int) Math.ceil(mTextPaint.descent() - mTextPaint.ascent());
		// Width is the wider of icon and text plus padding, height stacks icon over text, and
		// resolveSize then fits both to the parent's limits.
		int width = Math.max(iconSize, textWidth) + getPaddingLeft() + getPaddingRight();
		int height = iconSize + textHeight + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// ceil keeps the two layers summing to 255: mAlpha 0.5 gives 128 for the selected layer
		// and 127 for the plain one; mAlpha should stay within 0 to 1.
		int alpha = (int) Math.ceil(255 * mAlpha);
		float textHeight = mText == null ? 0 : mTextPaint.descent() - mTextPaint.ascent();
		int iconSize = (int) Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
				getHeight() - getPaddingTop() - getPaddingBottom() - textHeight);
		if (iconSize < 0) {
			iconSize = 0;
		}
		int left = (getWidth() - iconSize) / 2;
		int top = (int) ((getHeight() - iconSize - textHeight) / 2);
		if (mIcon != null) {
			// 先画普通图标，再按 alpha 叠上选中颜色的图标
			mIcon.setBounds(left, top, left + iconSize, top + iconSize);
			mIcon.setAlpha(255 - alpha);
			mIcon.draw(canvas);
			if (mSelectedIcon != null) {
				mSelectedIcon.setBounds(left, top, left + iconSize, top + iconSize);
				mSelectedIcon.setAlpha(alpha);
				mSelectedIcon.draw(canvas);
			}
		}
		if (mText != null) {
			float x = getWidth() / 2f;
			// ascent is negative, so subtracting it puts the text baseline just below the icon.
			float y = top + iconSize - mTextPaint.ascent();
			mTextPaint.setColor(PLAIN_COLOR);
			mTextPaint.setAlpha(255 - alpha);
			canvas.drawText(mText, x, y, mTextPaint);
			mTextPaint.setColor(mColor);
			mTextPaint.setAlpha(alpha);
			canvas.drawText(mText, x, y, mTextPaint);
		}
	}
}
