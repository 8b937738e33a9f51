/*
 * Lets the user pick a supported city and returns it to the calling screen. onCreate starts the
 * shared location client and sends a GET request for the city list; the response comes back
 * through mhandler. The handler parses the JSON into supportsBeans and currentSupportsBeans, then
 * calls initViews to build the list. Because of that order, no list, side bar or header exists
 * until the request succeeds. Picking a row, or tapping the current-city header, finishes with
 * result code 3 and the extras city, code and phone.
 */
package com.alvano.mayi.view;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.alvano.mayi.R;
import com.alvano.mayi.adapter.SortAdapter;
import com.alvano.mayi.application.AntApplication;
import com.alvano.mayi.bean.CurrentSupportsBean;
import com.alvano.mayi.bean.SupportsBean;
import com.alvano.mayi.tools.CharacterParser;
import com.alvano.mayi.tools.HttpConnectionUtils;
import com.alvano.mayi.tools.HttpHandler;
import com.alvano.mayi.tools.SupportPinyinComparator;
import com.alvano.mayi.ui.PinnedHeaderListView;
import com.alvano.mayi.ui.SideBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CityView extends ActionBarActivity implements
		AdapterView.OnItemClickListener {
	private PinnedHeaderListView listView;
	private SortAdapter sortAdapter;
	 /**
	  * Shared by the handler, initViews and onItemClick. The handler clears and refills this list
	  * in place, and initViews tags and sorts it, so its order always matches the rows below the
	  * single header.
	  */
	 private List<SupportsBean> supportsBeans = new ArrayList<SupportsBean>();
	private CharacterParser characterParser;
	/** Related to get location */
	private LocationClient mLocationClient;
	/**
	 * Text view in the list header that shows the city read from preferences; it is set in
	 * initViews.
	 */
	public TextView myLocation;
	private final String ANT_NAME = "ant";
	private final String CITY_NAME = "city";
	private final String TOKEN = "token";
	/**
	 * Preference file "ant", holding the request token and the saved city name; it must be loaded
	 * before getLocations and initViews read it.
	 */
	private SharedPreferences appPrefs = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.city_page);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setNavigationIcon(R.mipmap.ic_menu_back);
		toolbar.setTitle(R.string.city_select);
		toolbar.setTitleTextColor(Color.parseColor("#ffffff"));
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		appPrefs = getSharedPreferences(ANT_NAME, Context.MODE_PRIVATE);
		AntApplication application = (AntApplication) getApplication();
		mLocationClient = application.mLocationClient;
		// Location updates are configured and started before the city list request goes out;
		// neither step waits for the other.
		InitLocation();
		getLocations();
	}

	/**
	 * Called only from mhandler after the city JSON has been parsed, so currentSupportsBeans must
	 * hold at least one entry here.
	 */
	private void initViews() {
		SupportPinyinComparator pinyinComparator = new SupportPinyinComparator();
		// Must be assigned before filledData, which reads characterParser for every city name.
		characterParser = CharacterParser.getInstance();
		 supportsBeans = filledData(currentSupportsBeans.get(0)
		 .getSupportsBeans());
		SideBar sideBar = (SideBar) findViewById(R.id.sidrbar);
		TextView toastdialog = (TextView) findViewById(R.id.dialog);
		sideBar.setTextView(toastdialog);
		listView = (PinnedHeaderListView) findViewById(R.id.listView);
		View headView = LayoutInflater.from(this).inflate(
				R.layout.listview_item_header, listView, false);
		listView.setPinnedHeader(headView);
		// 头部的布局文件
		View v = LayoutInflater.from(this).inflate(R.layout.mylocation, null);
		// The header is not selectable and takes position 0, which is why list positions are
		// offset by one in the rest of this class.
		listView.addHeaderView(v, null, false);
		LinearLayout myLocationLayout = (LinearLayout) v
				.findViewById(R.id.mylocation);
		myLocation = (TextView) v.findViewById(R.id.positioning_city);
		// May be null when no city was ever saved; then the header shows no text and code and
		// phone stay null.
		city = appPrefs.getString(CITY_NAME, null);
		myLocation.setText(city);
		List<String> allCity = new ArrayList<String>();
		for(int j=0; j<supportsBeans.size(); j++) {
			allCity.add(supportsBeans.get(j).getName());
			
		}
		// code and phone are filled only when the saved city name exactly matches a supported
		// city's name; otherwise the header click returns them as null.
		if(allCity.indexOf(city)!=-1){
			code = supportsBeans.get(allCity.indexOf(city)).getCode();
			phone = supportsBeans.get(allCity.indexOf(city)).getPhone();
		}
		
		myLocationLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				Intent intent = new Intent();
				intent.putExtra("city", city);
				intent.putExtra("code", code);
				intent.putExtra("phone", phone);
				// Result code 3 is the same one onItemClick uses, so the caller handles both paths
				// alike.
				setResult(3, intent);
				finish();
			}
		});

		sortAdapter = new SortAdapter(this, supportsBeans);
		listView.setAdapter(sortAdapter);
		listView.setOnScrollListener(sortAdapter);
		listView.setOnItemClickListener(this);

		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

			@Override
			public void onTouchingLetterChanged(final String s) {
				// 该字母首次出现的位置
				int position = sortAdapter.getPositionForSection(s.charAt(0));
				// -1 means no city has a title starting with that letter; the +1 skips the header
				// row.
				if (position != -1) {
					listView.setSelection(position + 1);
				}
			}
		});

		// The sort is in place on the same list onItemClick reads, so a tapped row index still
		// maps to the right bean after sorting.
		Collections.sort(supportsBeans, pinyinComparator);
		sortAdapter = new SortAdapter(this, supportsBeans);
		listView.setAdapter(sortAdapter);
	}


	/**
	 * Sets each bean's title to the upper-cased first character of getSelling's result, or to "#"
	 * when that character is not A–Z. It changes the given list in place and returns it.
	 */
	private List<SupportsBean> filledData(List<SupportsBean> support) {

		// 将获取的数据转为CharacterParser字符格式
		for (int i = 0; i < support.size(); i++) {
			// 汉字转换成拼音
			String pinyin = characterParser.getSelling(support.get(i)
					.getName());
			// For example, a result starting with "b" gives "B", which matches [A-Z]; a result
			// starting with a digit gives "#".
			String sortString = pinyin.substring(0, 1).toUpperCase();

			// 正则表达式，判断首字母是否是英文字母
			if (sortString.matches("[A-Z]")) {
				support.get(i).setmTitle(sortString.toUpperCase());
			} else {
				support.get(i).setmTitle("#");
			}
		}

		return support;

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			 long id) {
		// Position 0 is the current-city header, so row n maps to supportsBeans index n-1.
		if (position > 0) {
			SupportsBean supportsBean = supportsBeans.get(position - 1);
			Intent intent = new Intent();
			intent.putExtra("city", supportsBean.getName());
			intent.putExtra("code", supportsBean.getCode());
			intent.putExtra("phone", supportsBean.getPhone());
			setResult(3, intent);
			finish();
		}

	}

	private LocationClientOption.LocationMode tempMode = LocationClientOption.LocationMode.Hight_Accuracy;
	private String tempcoor = "gcj02";

	/**
	 * Sets the shared LocationClient to high-accuracy mode with gcj02 coordinates and address
	 * lookup, then starts it.
	 */
	private void InitLocation() {
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(tempMode);
		option.setCoorType(tempcoor);
		int span = 1000;
		// Requests a location update every 1000 ms for as long as the client runs.
		option.setScanSpan(span);
		option.setIsNeedAddress(true);
		mLocationClient.setLocOption(option);
		mLocationClient.start();

	}

	private List<CurrentSupportsBean> currentSupportsBeans = new ArrayList<>();

	/**
	 * Sends the stored token with the request; the reply is routed to mhandler under request code
	 * GETLOCATION.
	 */
	private void getLocations() {
		String url = "https://api.service.example/locations";
		HttpConnectionUtils httpUtil = new HttpConnectionUtils(
				mhandler, GETLOCATION);
		httpUtil.get(url, appPrefs.getString(TOKEN, null));
	}

	/**
	 * Request code that ties the city-list reply to its case in mhandler.
	 */
	private final int GETLOCATION = 10;
	private String code = null;
	private String city = null;
	private String phone = null;
	/**
	 * Receives the parsed response through HttpHandler.succeed. It builds one CurrentSupportsBean
	 * for the top-level code, name and phone, plus one SupportsBean for each element of
	 * "supports".
	 */
	private Handler mhandler = new HttpHandler(this) {
		@Override
		protected void succeed(JSONObject jObject, int requestCode) {
			super.succeed(jObject, requestCode);
			switch (requestCode) {
			case GETLOCATION: {
				if (currentSupportsBeans != null) {
					// Cleared rather than replaced, so a repeated response leaves exactly one
					// entry at index 0 for initViews.
					currentSupportsBeans.clear();
				} else {
					currentSupportsBeans = new ArrayList<CurrentSupportsBean>();
				}
				CurrentSupportsBean supportBean;
				JSONArray array;
				JSONObject object;
				try {
						supportBean = new CurrentSupportsBean();
						supportBean.setCode(jObject.getString("code"));
						supportBean.setName(jObject.getString("name"));
						supportBean.setPhone(jObject.getString("phone"));
						array = jObject.getJSONArray("supports");
						if (supportsBeans != null) {
							supportsBeans.clear();
						} else {
							supportsBeans = new ArrayList<SupportsBean>();
						}
						SupportsBean bean;
						for (int i = 0; i < array.length(); i++) {
							bean = new SupportsBean();
							object = (JSONObject) array.opt(i);
							bean.setId(object.getInt("id"));
							bean.setName(object.getString("name"));
							bean.setPhone(object.getString("phone"));
							bean.setCode(object.getString("code"));
							bean.setSupport(object.getInt("support"));
							supportsBeans.add(bean);
						}

						supportBean.setSupportsBeans(supportsBeans);
						currentSupportsBeans.add(supportBean);
					// Runs only after both lists are filled; if any JSON key is missing, the
					// exception skips this call and the screen stays without a list.
					initViews();
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
				break;

			default:
				break;
			}
		}
	};

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();
		switch (id) {
		case android.R.id.home:
			// The toolbar's up arrow closes the screen without setting a result.
			finish();
			break;

		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

}
