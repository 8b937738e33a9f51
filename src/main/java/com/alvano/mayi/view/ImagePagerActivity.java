/*
 * Shows a swipeable full-screen gallery of the image URLs passed in the intent and opens it on a
 * page the caller chooses. onCreate sets up the toolbar with a back arrow, reads the extras, and
 * gives a ViewPager an adapter that builds one ImageView per page when asked and hands it to the
 * shared ImageLoader. The up arrow finishes the screen.
 */
package com.alvano.mayi.view;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alvano.mayi.R;
import com.alvano.mayi.tools.imgcache.ImageLoader;

/**
 * 查看大图：image_urls中的图片，从第image_index张开始翻页
 */
public class ImagePagerActivity extends ActionBarActivity {

	/**
	 * Read once from the intent in onCreate; the adapter's page count and every page's image come
	 * from it.
	 */
	private String[] urls;
	// 图片缓存器
	private ImageLoader mImageLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_pager_view);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle("查看图片");
		toolbar.setNavigationIcon(R.mipmap.ic_menu_back);
		toolbar.setTitleTextColor(Color.parseColor("#ffffff"));
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		mImageLoader = new ImageLoader(this);
		urls = getIntent().getStringArrayExtra("image_urls");
		int index = getIntent().getIntExtra("image_index", 0);
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new PagerAdapter() {

			@Override
			public int getCount() {
				return urls.length;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// Each page's key object is its own ImageView, so a view matches only the object
				// instantiateItem returned for it.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// Pages are built only when the pager asks for them and dropped in destroyItem, so
				// only the shown page and its neighbours hold an ImageView.
				ImageView imageView = new ImageView(ImagePagerActivity.this);
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				mImageLoader.DisplayImage(urls[position], imageView);
				container.addView(imageView);
				return imageView;
			}

			@Override
			public void destroyItem(ViewGroup container, int position,
					Object object) {
				// The object is the view instantiateItem added, so removing it undoes exactly that
				// add.
				container.removeView((View) object);
			}
		});
		// image_index从1数起：调用者给1表示第一张
		pager.setCurrentItem(index - 1);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toolbar's back arrow arrives as android.R.id.home; any other item goes only to the
		// superclass.
		int id = item.getItemId();
		switch (id) {
		case android.R.id.home:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}
