/*
 * Shows the user's cars in a swipe list and lets them return one to the calling activity, add one
 * through AddCarView, make one the default or delete one. The list is cached in AntApplication.
 * When the cache is empty, the activity fetches the cars with the token kept in the "ant"
 * SharedPreferences, and logs in first if no token is stored. Every request goes through
 * HttpConnectionUtils with a request code, and httpHandler switches on that code to update
 * carBeans, the adapter and the cache. Row actions reach handler with a car id and position, which
 * are stored in fields that later responses read.
 */
package com.alvano.mayi.view;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;

import com.alvano.mayi.R;
import com.alvano.mayi.adapter.CarAdapter;
import com.alvano.mayi.application.AntApplication;
import com.alvano.mayi.bean.CarBean;
import com.alvano.mayi.tools.HttpConnectionUtils;
import com.alvano.mayi.tools.HttpHandler;
import com.alvano.mayi.tools.Tools;
import com.alvano.mayi.ui.SwipeListView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarInfoView extends ActionBarActivity implements
		OnItemClickListener {
	/**
	 * These codes are handed to HttpConnectionUtils and come back as the number in succeed.
	 * ADD_CAR is also the request code for startActivityForResult.
	 */
	private static final int ADD_CAR = 1;
	private final int GETTOKEN = 4;
	private static final int ALTER_CAR_INFO = 2;
	private static final int GET_CAR_INFO = 3;
	private static final int DELETE_CAR_INFO = 5;
	private SwipeListView listView;
	private CarAdapter adapter;
	private List<CarBean> carBeans;
	private CarBean carBean;
	private AntApplication application;
	/**
	 * Car id and list position from the most recent row action. alterData and the ALTER_CAR_INFO
	 * and DELETE_CAR_INFO responses read them, so a second row action before a response arrives
	 * overwrites them.
	 */
	private int id;
	private int pos;
	private final String TOKEN = "token";
	private final String ANT_NAME = "ant";
	private SharedPreferences appPrefs = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.car_layout);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.car_info);
		toolbar.setNavigationIcon(R.mipmap.ic_menu_back);
		toolbar.setTitleTextColor(Color.parseColor("#ffffff"));
		setSupportActionBar(toolbar);
		  ActionBar actionBar = getSupportActionBar();
		    if (actionBar != null) {
		        // turn on the Up button
		        actionBar.setDisplayHomeAsUpEnabled(true);
		    }
		initView();
	}

	private void initView() {
		appPrefs = getSharedPreferences(ANT_NAME, Context.MODE_PRIVATE);
		listView = (SwipeListView) findViewById(R.id.listView);
		Button addCar = (Button) findViewById(R.id.send);
		addCar.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CarInfoView.this, AddCarView.class);
				startActivityForResult(intent, ADD_CAR);
			}
		});
		application = (AntApplication) getApplication();
		carBeans = application.getCarBeans();
		// An empty or missing cache triggers a fetch. Without a token, login runs first, and the
		// GETTOKEN response then issues the fetch.
		if (carBeans == null || carBeans.size() == 0) {
			if (appPrefs.getString(TOKEN, null) == null) {
				login(GETTOKEN);
				return;
			}
			String urlString = "https://api.carservice.example/app/users/"
					+ SplashyView.uuid + "/cars";
			new HttpConnectionUtils(httpHandler, GET_CAR_INFO).get(urlString,
					appPrefs.getString(TOKEN, null));
		} else {
			// A cached list is shown at once with no network request.
			adapter = new CarAdapter(carBeans, this, handler);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(this);
		}

	}

	/**
	 * Passed to every CarAdapter built here. It reads id, position and mark from the message
	 * Bundle.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1: // change the default car
				Bundle bundle = msg.getData();
				id = bundle.getInt("id");
				pos = bundle.getInt("position");
				int mark = bundle.getInt("mark");
				// A mark of 1 sends the set-default request. Any other mark only refreshes the
				// list.
				alterData(mark);
				break;
			case 2: // delete a car
				Bundle bundle1 = msg.getData();
				id = bundle1.getInt("id");
				pos = bundle1.getInt("position");
				// The delete request only records id and pos. The row stays in carBeans until the
				// DELETE_CAR_INFO response removes it.
				String urlString = "https://api.carservice.example/app/users/"
						+ SplashyView.uuid + "/cars/" + id;
				new HttpConnectionUtils(httpHandler, DELETE_CAR_INFO).delete(
						urlString, appPrefs.getString(TOKEN, null));
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent();
		// Returns the tapped car to the caller under "car" with result code 1, then closes.
		intent.putExtra("car", carBeans.get(position));
		setResult(1, intent);
		finish();
	}

	private Handler httpHandler = new HttpHandler(this) {
		@Override
		protected void succeed(JSONObject jObject, int number) {
			super.succeed(jObject, number);
			switch (number) {
			case GET_CAR_INFO:
				try {
					JSONArray jsonArray = jObject.getJSONArray("cars");
					// Builds a fresh list instead of appending. For example,
					// {"cars":[{"id":7,"brand":..,"number":..,"color":..,"if_default":1}]} gives
					// one CarBean with id 7 marked as default. A missing key throws partway
					// through, and the catch only logs it, so the adapter and cache are not
					// replaced.
					carBeans = new ArrayList<CarBean>();
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObject = (JSONObject) jsonArray.get(i);
						int id = jsonObject.getInt("id");
						String brand = jsonObject.getString("brand");
						String num = jsonObject.getString("number");
						String color = jsonObject.getString("color");
						int if_default = jsonObject.getInt("if_default");
						CarBean carBean = new CarBean(id, brand, num, color, if_default);
						carBeans.add(carBean);
					}
					adapter = new CarAdapter(carBeans, CarInfoView.this, handler);
					listView.setAdapter(adapter);
					listView.setOnItemClickListener(CarInfoView.this);
					application.setCarBeans(carBeans);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case ADD_CAR:
				try {
					// The server's response supplies only the new id. The rest of the car comes
					// from the carBean field.
					carBean.setId(jObject.getInt("id"));
					carBeans.add(carBean);
					adapter.setList(carBeans);
					application.setCarBeans(carBeans);
					adapter.notifyDataSetChanged();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case ALTER_CAR_INFO:
				// Clears every default flag, then sets the one at pos. For three cars with pos 2,
				// the flags end as 0, 0, 1. A pos beyond the list skips the update entirely.
				if (pos < carBeans.size()) {
					for (int i = 0; i < carBeans.size(); i++) {
						CarBean carBean = carBeans.get(i);
						carBean.setIf_default(0);
					}
					CarBean carBean = carBeans.get(pos);
					carBean.setIf_default(1);
					adapter.setList(carBeans);
					application.setCarBeans(carBeans);
					adapter.notifyDataSetChanged();
				}
				break;
			case GETTOKEN:
				// Stores the "xsrf-token" value. If that key is missing, nothing is written and
				// the follow-up request still runs with whatever token was stored before.
				SharedPreferences.Editor prefsEditor = appPrefs.edit();
				try {
					prefsEditor.putString(TOKEN,
							jObject.getString("xsrf-token"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				prefsEditor.apply();
				// 登录返回后再发出等待token的请求：车辆列表，或设为默认
				if (carBeans == null || carBeans.size() == 0) {
					new HttpConnectionUtils(httpHandler, GET_CAR_INFO).get("https://api.carservice.example/app/users/"
							+ SplashyView.uuid + "/cars", appPrefs.getString(TOKEN, null));
				} else {
					// Resends the set-default request using the id recorded when the row action
					// first arrived.
					alterData(1);
				}
				break;
			case DELETE_CAR_INFO:
				// Removes the entry at the position recorded when the delete was requested, then
				// updates the cache and redraws.
				carBeans.remove(pos);
				application.setCarBeans(carBeans);
				adapter.notifyDataSetChanged();
				break;
			}
		}
	};

	/**
	 * Posts the device system and model as a UTF-8 JSON body with no token. The response is routed
	 * by number, which every caller here passes as GETTOKEN. If building the body fails, entity
	 * stays null and the post is still sent.
	 */
	private void login(int number) {
		HttpEntity entity = null;
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("system", Tools.sysetem);
			jsonObject.put("model", Tools.model);
			entity = new StringEntity(jsonObject.toString(), "utf-8");
			System.out.println("jsonObject:" + jsonObject.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		String urlString = "https://api.carservice.example/app/users";
		new HttpConnectionUtils(httpHandler, number).post(urlString, entity,
				null);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		// The toolbar Up button just closes the screen without setting a result.
		case android.R.id.home:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result code 1 is handled. The list is re-read from the AntApplication cache, not
		// from the returned intent.
		if (resultCode == 1) {
			switch (requestCode) {
			case ADD_CAR:
				carBeans = application.getCarBeans();
				if (carBeans == null || carBeans.size() == 0) {
					if (appPrefs.getString(TOKEN, null) == null) {
						login(GETTOKEN);
						break;
					}
					String urlString = "https://api.carservice.example/app/users/"
							+ SplashyView.uuid + "/cars";
					new HttpConnectionUtils(httpHandler, GET_CAR_INFO).get(
							urlString, appPrefs.getString(TOKEN, null));
				} else {
					adapter = new CarAdapter(carBeans, this, handler);
					listView.setAdapter(adapter);
					listView.setOnItemClickListener(this);
				}
				break;
			}
		}
	}

	/**
	 * Mark 1 asks the server to make car id the default. The local flags change only in the
	 * ALTER_CAR_INFO response. Any other mark just redraws the current list.
	 */
	private void alterData(int mark) {
		if (mark == 1) {
			if (appPrefs.getString(TOKEN, null) == null) {
				login(GETTOKEN);
				return;
			}
			String urlString = "https://api.carservice.example/app/users/"
					+ SplashyView.uuid + "/cars/" + id + "/" + "default";
			new HttpConnectionUtils(httpHandler, ALTER_CAR_INFO).put(urlString,
					null, appPrefs.getString(TOKEN, null));
		} else {
			adapter.setList(carBeans);
			adapter.notifyDataSetChanged();
		}
	}
}
