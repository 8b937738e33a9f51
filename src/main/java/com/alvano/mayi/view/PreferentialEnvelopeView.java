/*
 * Shows the user's preferential red-envelope records in a pull-to-refresh list, together with
 * their total amount. On creation it checks whether the current user has a phone number. It then
 * sends two GET requests, and their JSON replies arrive in the shared handler, told apart by
 * GET_ENVELOPE or GETAMOUNT. Pulling down reloads from cursor 0 and replaces the list. Pulling up
 * sends the id of the last loaded record as the cursor and appends the new records, with isDownRef
 * telling the handler which of the two to do.
 */
package com.alvano.mayi.view;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvano.mayi.R;
import com.alvano.mayi.adapter.EnvelopeAdapter;
import com.alvano.mayi.application.AntApplication;
import com.alvano.mayi.bean.EnvelopeBean;
import com.alvano.mayi.bean.UserBean;
import com.alvano.mayi.tools.HttpConnectionUtils;
import com.alvano.mayi.tools.HttpHandler;
import com.alvano.mayi.ui.pulltorefresh.ILoadingLayout;
import com.alvano.mayi.ui.pulltorefresh.PullToRefreshBase;
import com.alvano.mayi.ui.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 *         优惠红包
 */
public class PreferentialEnvelopeView extends ActionBarActivity {

	private PullToRefreshListView listView;
	private TextView amountText;
	private final String ANT_NAME = "ant";
	private final String TOKEN = "token";
	private SharedPreferences appPrefs = null;
	private final static int GET_ENVELOPE = 1;
	private final int GETAMOUNT = 3;
	/**
	 * True means the next envelope reply replaces the list. A pull-up sets it false, and it
	 * returns to true after each reply is processed.
	 */
	private boolean isDownRef = true;
	/**
	 * Records loaded so far, in reply order; the last element's id is the cursor for the next
	 * page.
	 */
	private List<EnvelopeBean> list = new ArrayList<EnvelopeBean>();
	private ImageView order_null_img;
	/**
	 * True when the application holds a user with a phone number; only then are records of type 0
	 * shown.
	 */
	private boolean isUser;

	/**
	 * Receives both request replies; number is the request code the call was made with, so each
	 * case parses its own JSON shape.
	 */
	private Handler handler = new HttpHandler(this) {
		@Override
		protected void succeed(JSONObject jObject, int number) {
			super.succeed(jObject, number);
			switch (number) {
			case GET_ENVELOPE:
				try {
					// [{"type":#优惠类型, "quantity":#金额, "type_name":#优惠类型描述,"time":
					// #获得时间,"id":#流水号},
					JSONArray jsonArray = jObject.getJSONArray("integrals");
					// A pull-down or first load starts from an empty list, so earlier pages are
					// dropped before the new batch is added.
					if (isDownRef) {
						if (list != null)
							list.clear();
						else
							list = new ArrayList<EnvelopeBean>();
					}
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObject = (JSONObject) jsonArray.get(i);
						int type = jsonObject.getInt("type");
						// Type 0 records are skipped for users without a phone; for example, with
						// isUser false, a batch of types 0, 1 and 2 yields two beans.
						if (type != 0 || (type == 0 && isUser)) {
							int id = jsonObject.getInt("id");
							int quantity = jsonObject.getInt("quantity");
							String time = jsonObject.getString("time");
							String type_name = jsonObject
									.getString("type_name");
							EnvelopeBean envelopeBean = new EnvelopeBean(id,
									type, quantity, time, type_name);
							list.add(envelopeBean);
						}
					}
					// A new adapter is set on every reply, so the list view always shows the whole
					// accumulated list; an empty result swaps in the empty-state image instead.
					if (list != null && list.size() != 0) {
						listView.setVisibility(View.VISIBLE);
						order_null_img.setVisibility(View.GONE);
						EnvelopeAdapter adapter = new EnvelopeAdapter(list,
								PreferentialEnvelopeView.this);
						listView.setAdapter(adapter);
					} else {
						listView.setVisibility(View.GONE);
						order_null_img.setVisibility(View.VISIBLE);
					}
					listView.onRefreshComplete();
					isDownRef = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case GETAMOUNT:
				try {
					amountText.setText(jObject.getString("integral_amount"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preferential_red_envelope_layout);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.preferential);
		toolbar.setNavigationIcon(R.mipmap.ic_menu_back);
		toolbar.setTitleTextColor(Color.parseColor("#ffffff"));
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		AntApplication application = (AntApplication) getApplication();
		UserBean user = application.getUserBean();
		if (user != null && user.getPhone() != null) {
			isUser = true;
		}
		initView();
	}

	private void initView() {
		listView = (PullToRefreshListView) findViewById(R.id.listView);
		amountText = (TextView) findViewById(R.id.price);
		// The preferences must be loaded before the two requests below, since both read the saved
		// token from them.
		appPrefs = getSharedPreferences(ANT_NAME, MODE_PRIVATE);
		order_null_img = (ImageView) findViewById(R.id.order_null_img);
		getIntegral_amount();
		queryEnvelope(0);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				isDownRef = true;
				queryEnvelope(0);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				isDownRef = false;
				if (list.size() > 0) {
					// Cursor paging: the id of the last shown record is sent as last_cursor, and
					// with nothing loaded yet it falls back to the first page.
					queryEnvelope(list.get(list.size() - 1).getId());
				} else {
					queryEnvelope(0);
				}
			}
		});
		initIndicator();
	}

	private void initIndicator() {
		// (true, false) selects the header shown when pulling down and (false, true) the footer
		// shown when pulling up, so each gets its own labels.
		ILoadingLayout startLabels = listView.getLoadingLayoutProxy(true, false);
		startLabels.setPullLabel("下拉刷新");
		startLabels.setRefreshingLabel("正在刷新...");
		startLabels.setReleaseLabel("松开刷新");
		ILoadingLayout endLabels = listView.getLoadingLayoutProxy(false, true);
		endLabels.setPullLabel("上拉刷新");
		endLabels.setRefreshingLabel("正在刷新...");
		endLabels.setReleaseLabel("松开刷新");
	}

	/**
	 * @方法说明:获取优惠红包记录
	 */
	private void queryEnvelope(int last_cursor) {
		// last_cursor 0 requests the first page; the user id here comes from SplashyView.uuid.
		String urlString = "https://api.service.example/app/users/" + SplashyView.uuid + "/integrals?last_cursor=" + last_cursor;
		new HttpConnectionUtils(handler, GET_ENVELOPE).get(urlString, appPrefs.getString(TOKEN, null));
	}

	/**
	 * @方法说明:获取用户优惠总金额
	 */
	private void getIntegral_amount() {
		// Only the integral_amount field is requested, its value is written into amountText as
		// received, and the user id here comes from MainActivity.uuid.
		String url = "https://api.service.example/app/users/" + MainActivity.uuid + "?fields=integral_amount";
		new HttpConnectionUtils(handler, GETAMOUNT).get(url, appPrefs.getString(TOKEN, null));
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

}
