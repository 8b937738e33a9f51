/*
 * Feeds a ViewPager with a fixed list of ImageViews as an endlessly looping carousel. A tap opens
 * FruitView for the fruit item whose id matches the tapped slide's click event. Page positions are
 * reduced modulo the view count both when a page is built and when it is tapped, so views and
 * slides are matched by the same index. Fruit data comes from the AntApplication object, read in
 * the constructor and read again on every tap.
 */
package com.alvano.mayi.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.alvano.mayi.application.AntApplication;
import com.alvano.mayi.bean.FruitBean;
import com.alvano.mayi.bean.FruitItemBean;
import com.alvano.mayi.bean.LifeSlidesBean;
import com.alvano.mayi.view.FruitView;

import java.util.ArrayList;
import java.util.List;

public class MyLifeAdapter extends PagerAdapter {

	private List<View> list;
	private Context context;
	/**
	 * Slide i belongs to view i, because onClick looks up the slide by the view's index, so there
	 * must be at least as many slides as views.
	 */
	private List<LifeSlidesBean> slidesBeans = new ArrayList<LifeSlidesBean>();
	private AntApplication application;
	private List<FruitBean> fruitBeans = new ArrayList<FruitBean>();
	private List<FruitItemBean> fruitItemBeans = new ArrayList<FruitItemBean>();

	public MyLifeAdapter(List<View> list, Context context,
			List<LifeSlidesBean> slideBeans) {
		super();
		this.list = list;
		this.context = context;
		this.slidesBeans = slideBeans;
		// The cast needs the application context to be an AntApplication; any other class throws
		// ClassCastException here.
		application = (AntApplication) context.getApplicationContext();
		fruitBeans = application.getFruitBeans();
	}

	@Override
	public int getCount() {

		// 返回一个很大的值，使得用户可以一直循环滑动
		return list.size() > 1 ? Integer.MAX_VALUE : list.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Each page's key object is the View itself, as returned by instantiateItem.
		return view == object;
	}

	@Override
	public int getItemPosition(Object object) {
		return super.getItemPosition(object);
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		if (list.size() != 0) {
		}

	}

	@Override
	public Object instantiateItem(View container, int position) {
		// With 3 views, page 7 gives 7 % 3 = 1, so it reuses the second ImageView.
		int currentItem = position % list.size();
		ImageView iv = (ImageView) list.get(currentItem);
		try {
			((ViewPager) container).addView(iv, 0);
			iv.setOnClickListener(new ViewPagerClick(currentItem));
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Both branches give the same view as currentItem: with a single view, position % 1 is 0.
		return list.size() > 1 ? list.get(position % list.size()) : list.get(0);
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {

	}

	@Override
	public Parcelable saveState() {
		return null;
	}

	@Override
	public void startUpdate(View container) {

	}

	@Override
	public void finishUpdate(View container) {

	}

	private class ViewPagerClick implements View.OnClickListener {

		private int position;

		public ViewPagerClick(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			
			// Re-read on each tap so data loaded after construction is seen. Only the first
			// FruitBean's items are searched.
			fruitBeans = application.getFruitBeans();
			fruitItemBeans = fruitBeans.get(0).getFruitItemBeans();
			int currentItem = position % list.size();
			LifeSlidesBean slideBean = slidesBeans.get(currentItem);
			// click_event must hold a numeric id as text, or Integer.valueOf throws
			// NumberFormatException.
			int id = Integer.valueOf(slideBean.getClick_event());
			// The loop doesn't stop at a match: each item with this id starts its own FruitView
			// with a one-item list under "fruit". When no id matches, nothing happens.
			for (FruitItemBean item : fruitItemBeans) {
				if (item.getId() == id) {
					Intent intent = new Intent(context, FruitView.class);
					ArrayList<FruitItemBean> selectedItems = new ArrayList<FruitItemBean>();
					selectedItems.add(item);
					intent.putParcelableArrayListExtra("fruit", selectedItems);
					context.startActivity(intent);
				}
			}
		}

	}

}
