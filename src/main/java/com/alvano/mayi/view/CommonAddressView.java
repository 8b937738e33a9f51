/*
 * Shows the user's saved addresses, lets them set a default or delete one, and in pick mode
 * returns a chosen address. The list comes from the cache in AntApplication. When the cache is
 * empty, it is loaded from the server, first getting a token through login when none is stored.
 * The row adapter posts row actions to handler. handler records id and pos and sends PUT or DELETE
 * requests. Their replies arrive in httpHandler, which edits list at pos and writes it back to the
 * application cache. Every change updates list, the application cache and the adapter together, so
 * the three stay in step.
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
import android.widget.AdapterView;
import android.widget.Button;

import com.alvano.mayi.R;
import com.alvano.mayi.adapter.AddressAdapter;
import com.alvano.mayi.application.AntApplication;
import com.alvano.mayi.bean.AddressBean;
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

public class CommonAddressView extends ActionBarActivity implements
		AdapterView.OnItemClickListener {

	private SwipeListView listView;
	/**
	 * Request code for the login reply; that reply stores the token and then triggers the address
	 * query.
	 */
	private final int GETTOKEN = 2;
	private static final int ADD_ADDRESS = 3;
	private static final int ALTER_ADDRESS = 4;
	private static final int DELETE_ADDRESS = 5;
	private final String ANT_NAME = "ant";
	private SharedPreferences appPrefs = null;
	private final String TOKEN = "token";
	/**
	 * These four fields and position are read when an ADD_ADDRESS reply arrives, to build the new
	 * bean.
	 */
	private String province;
	private String city;
	private String address;
	private String address_detail;
	private int id;
	/**
	 * Row index recorded by handler when a default or delete request is sent; the matching reply
	 * edits list at this index, so it must still point at the same row when the reply arrives.
	 */
	private int pos;
	private String position;
	/**
	 * Read from the starting intent; 1 means pick mode, where row taps return an address to the
	 * caller.
	 */
	private int mark;
	private List<AddressBean> list;
	
	private AntApplication application;
	private AddressAdapter adapter;
	private static final int GET_ADDRESS = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_address_layout);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.common_address);
		toolbar.setNavigationIcon(R.mipmap.ic_menu_back);
		toolbar.setTitleTextColor(Color.parseColor("#ffffff"));
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		initView();

	}

	private void initView() {
		appPrefs = getSharedPreferences(ANT_NAME, Context.MODE_PRIVATE);
		listView = (SwipeListView) findViewById(R.id.listView);
		Button address_btn = (Button) findViewById(R.id.address_btn);
		address_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CommonAddressView.this,
						MapView.class);
				startActivityForResult(intent, REQUEST);
			}
		});
		mark = getIntent().getIntExtra("mark", 0);
		application = (AntApplication) getApplication();
		list = application.getAddressBeans();
		// An empty cache is treated like a missing one and is loaded from the server.
		if (list == null || list.size()==0) {
			if (appPrefs.getString(TOKEN, null) == null) {
				login(GETTOKEN);
				// Returns early because the GETTOKEN reply calls queryAddress itself once the
				// token is saved.
				return;
			}
			queryAddress();
		} else {
			adapter = new AddressAdapter(list, CommonAddressView.this,
					handler, mark);
			listView.setAdapter(adapter);
			if (mark == 1) {
				listView.setOnItemClickListener(CommonAddressView.this);
			}
		}

	}

	/**
	 * Fetches the addresses of the user identified by SplashyView.uuid, using the stored token;
	 * the reply is parsed under GET_ADDRESS.
	 */
	private void queryAddress() {
		String url = "https://api.service.example/app/users/" + SplashyView.uuid + "/addresses";
		HttpConnectionUtils oClientConnectionUtils = new HttpConnectionUtils(
				httpHandler, GET_ADDRESS);
		oClientConnectionUtils.get(url, appPrefs.getString(TOKEN, null));
	}
	
	/**
	 * The list has no header, so position indexes list directly. The caller gets the address
	 * joined with its detail, plus the id, under result code 1.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, 
			int position, long id) {
		Intent intent = new Intent();
		intent.putExtra("address",
				list.get(position).getAddress()
						+ list.get(position).getAddress_detail());
		intent.putExtra("id", list.get(position).getId());
		
		setResult(1, intent);
		finish();
	}
	
	/**
	 * Posts the device's system and model as JSON with no token; the reply goes to httpHandler
	 * under the given request code.
	 */
	private void login(int requestCode) {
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
		String url = "https://api.service.example/app/users";
		HttpConnectionUtils loginConnectionUtils = new HttpConnectionUtils(
				httpHandler, requestCode);
		loginConnectionUtils.post(url, entity, null);
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();
		switch (id) {
		case android.R.id.home:
			finish();
			break;

		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	private static final int REQUEST = 2;

	/**
	 * Receives row actions from AddressAdapter: what 1 sets a default or refreshes, and what 2
	 * deletes. Each message carries id and position, and what 1 also carries mark.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				Bundle b = msg.getData();
				id = b.getInt("id");
				pos = b.getInt("position");
				alterData(b.getInt("mark"));
				break;
			case 2:
				Bundle bundle = msg.getData();
				id = bundle.getInt("id");
				pos = bundle.getInt("position");
				// The DELETE reply removes list[pos] in httpHandler; nothing changes locally
				// before the server answers.
				String url = "https://api.service.example/app/users/" + SplashyView.uuid + "/addresses/" + id;
				HttpConnectionUtils conn = new HttpConnectionUtils(
						httpHandler, DELETE_ADDRESS);
				conn.delete(url, appPrefs.getString(TOKEN, null));
				break;
			default:
				break;
			}

		}

	};

	/**
	 * With mark 1 it asks the server to make address id the default, and the reply updates the
	 * flags. With any other mark it only redraws the current list.
	 */
	private void alterData(int mark) {
		String url;
		if (mark == 1) {
			url = "https://api.service.example/app/users/" + SplashyView.uuid + "/addresses/" + id + "/default";
			HttpConnectionUtils conn = new HttpConnectionUtils(
					httpHandler, ALTER_ADDRESS);
			conn.put(url, null, appPrefs.getString(TOKEN, null));
			
		} else {
			
				adapter.setList(list);
				adapter.notifyDataSetChanged();
			
		}

	}

	/**
	 * Sends the same default-address PUT as alterData for the given id; its reply is applied at
	 * the current pos.
	 */
	private void alertAddress(int id) {
		String url = "https://api.service.example/app/users/" + SplashyView.uuid + "/addresses/" + id + "/default";
		HttpConnectionUtils conn = new HttpConnectionUtils(
				httpHandler, ALTER_ADDRESS);
		conn.put(url, null, appPrefs.getString(TOKEN, null));

	}

	/**
	 * Applies server replies to list by request code and keeps the application cache and the
	 * adapter in step with it.
	 */
	private Handler httpHandler = new HttpHandler(this) {
		@Override
		protected void succeed(JSONObject jObject, int requestCode) {
			super.succeed(jObject, requestCode);
			JSONObject jsonObject;
			JSONArray jsonArray;
			switch (requestCode) {
			case GET_ADDRESS:
				try {
					jsonArray = jObject.getJSONArray("addresses");
					// A fresh list replaces the old one, so the adapter is rebuilt rather than
					// updated.
					list = new ArrayList<>();

					for (int i = 0; i < jsonArray.length(); i++) {
						jsonObject = (JSONObject) jsonArray.get(i);
						int id = jsonObject.getInt("id");
						String position = jsonObject.getString("position");
						String province = jsonObject.getString("province");
						String city = jsonObject.getString("city");
						String address = jsonObject.getString("address");
						String address_detail = jsonObject
								.getString("address_detail");
						int if_default = jsonObject.getInt("if_default");
						AddressBean bean = new AddressBean(id, position,
								province, city, address, address_detail,
								if_default);
						list.add(bean);
					}
					application.setAddressBeans(list);
					adapter = new AddressAdapter(list, CommonAddressView.this,
							handler, mark);
					listView.setAdapter(adapter);
					if (mark == 1) listView.setOnItemClickListener(CommonAddressView.this);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case GETTOKEN: {

				SharedPreferences.Editor prefsEditor = appPrefs.edit();
				try {
					// A missing "xsrf-token" key is only logged; apply and queryAddress still run.
					prefsEditor.putString(TOKEN, jObject.getString("xsrf-token"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				prefsEditor.apply();
				// 登录返回后再查询地址
				queryAddress();
			}

				break;
			case ALTER_ADDRESS:
				// Guards against a pos that no longer exists. All flags are cleared first so that
				// exactly one address is marked default, for example with pos 2 in a list of 4,
				// only index 2 ends up with if_default 1.
				if (pos < list.size()) {
					for(int i=0; i<list.size(); i++) {
						list.get(i).setIf_default(0);
					}
					list.get(pos).setIf_default(1);
					application.setAddressBeans(list);
					adapter.setList(list);
					adapter.notifyDataSetChanged();
				}
				break;
			case DELETE_ADDRESS:
				// Removes by the index recorded when the delete was requested, not by id.
				list.remove(pos);
				application.setAddressBeans(list);
				adapter.setList(list);
				adapter.notifyDataSetChanged();
				break;
			case ADD_ADDRESS:
				try {
					// The server supplies the new id; the other fields come from this activity's
					// fields, and the new address is never the default.
					int id = jObject.getInt("id");
					AddressBean bean = new AddressBean(id, position, province, city,
							address, address_detail, 0);
					list.add(bean);
					application.setAddressBeans(list);
					adapter.setList(list);
					adapter.notifyDataSetChanged();
				} catch (Exception e) {
					e.printStackTrace();
				}

				break;
			default:
				break;
			}
		}
	};

	/**
	 * Switches on resultCode, not requestCode, so any screen that returns result 1 triggers the
	 * reload below.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (resultCode) {
	
		case 1:
			// Re-reads the application cache, which another screen may have changed, and reloads
			// from the server only when it is empty.
			list = application.getAddressBeans();
			if (list == null || list.size()==0) {
				if (appPrefs.getString(TOKEN, null) == null) {
					login(GETTOKEN);
					break;
				}
				String url = "https://api.service.example/app/users/" + SplashyView.uuid + "/addresses";
				HttpConnectionUtils oClientConnectionUtils = new HttpConnectionUtils(
						httpHandler, GET_ADDRESS);
				oClientConnectionUtils.get(url, appPrefs.getString(TOKEN, null));
			} else {
				adapter = new AddressAdapter(list, CommonAddressView.this,
						handler, mark);
				listView.setAdapter(adapter);
				if (mark == 1) listView.setOnItemClickListener(CommonAddressView.this);
			}
			break;
		default:
			break;
		}
	}
}
