/*
 * Shows a user's past orders in a pull-to-refresh list and pages through them with a cursor.
 * onCreate sets up the toolbar, list and listeners, then asks for the first page with cursor 0.
 * Each request goes through queryHistoryOrder, and its response comes back to mhandler under the
 * GETHISTORY code. The handler parses the orders into historyOrderBeans, the list the adapter
 * shares, shows either the list or the empty image, and registers the activity as scroll listener.
 * onScroll then asks for the next page, keyed by the last order's id, once the last row is visible
 * and the previous page was full.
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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.alvano.mayi.R;
import com.alvano.mayi.adapter.HistoryOrderAdapter;
import com.alvano.mayi.bean.HistoryOrderBean;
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

public class HistoryView extends ActionBarActivity implements
		AbsListView.OnScrollListener {

	private PullToRefreshListView mListView = null;

	private final String ANT_NAME = "ant";
	private final String TOKEN = "token";
	private SharedPreferences appPrefs = null;

	/**
	 * Request code passed to HttpConnectionUtils and matched in succeed, so this response is told
	 * apart from others.
	 */
	private final int GETHISTORY = 7;

	private List<HistoryOrderBean> historyOrderBeans = new ArrayList<HistoryOrderBean>();

	private HistoryOrderAdapter adapter;

	/**
	 * Set only by a pull-down, so the next GETHISTORY response clears the list before adding rows;
	 * it is reset after every such response.
	 */
	private boolean isDownRef = false;

	/**
	 * Sets the pull, refreshing and release labels for the start and end loading layouts; only the
	 * start one shows, since the mode is PULL_FROM_START.
	 */
	private void initIndicator() {

		ILoadingLayout startLabels = mListView.getLoadingLayoutProxy(true,
				false);
		startLabels.setPullLabel("下拉刷新");
		startLabels.setRefreshingLabel("正在刷新...");
		startLabels.setReleaseLabel("松开刷新");

		ILoadingLayout endLabels = mListView.getLoadingLayoutProxy(false, true);
		endLabels.setPullLabel("上拉刷新");
		endLabels.setRefreshingLabel("正在刷新...");
		endLabels.setReleaseLabel("松开刷新");

	}

	private ListView lvShow = null;
	private ImageView order_null_img;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.history_order_view);
		Toolbar toolbar=(Toolbar)findViewById(R.id.toolbar);
		toolbar.setNavigationIcon(R.mipmap.ic_menu_back);
		toolbar.setTitle(R.string.historical_orders);
		toolbar.setTitleTextColor(Color.parseColor("#ffffff"));

		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		if(actionBar!=null){
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		mListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		lvShow = mListView.getRefreshableView();
		appPrefs = this.getSharedPreferences(ANT_NAME,
				Context.MODE_PRIVATE);

		order_null_img = (ImageView) findViewById(R.id.order_null_img);
		// The first page uses cursor 0; its response is handled later on mhandler, after the rest
		// of onCreate has run.
		queryHistoryOrder(0);

		LayoutInflater inflater = LayoutInflater.from(HistoryView.this);
		// Footer row added under the list while the next page loads.
		footer = inflater.inflate(R.layout.footer, null);


		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(HistoryView.this,
						OrderInfoView.class);
				// The clicked position is used as the index into historyOrderBeans, and that
				// order's id goes to the detail screen.
				intent.putExtra("order_id",
							historyOrderBeans.get(position).getId());
					startActivity(intent);
			}
		});

		mListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						isDownRef = true;
						queryHistoryOrder(0);
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Uses the last loaded order's id as cursor, e.g. id 42 gives
						// last_cursor=42; with no orders it starts again from 0.
						if (historyOrderBeans.size() > 0) {
							queryHistoryOrder(historyOrderBeans
									.get(historyOrderBeans.size() - 1).getId());
						} else {
							queryHistoryOrder(0);
						}
					}
				});

		// Only pull-down is enabled, so loading more pages depends on onScroll.
		mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);

		mListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {

			}
		});

		initIndicator();
	}

	private Handler mhandler = new HttpHandler(HistoryView.this) {

		@Override
		protected void succeed(JSONObject jObject, int number) {
			super.succeed(jObject, number);
			switch (number) {
			case GETHISTORY:
				if (isDownRef) {
					historyOrderBeans.clear();
				}
				try {
					JSONArray orders = jObject.getJSONArray("orders");

					for (int i = 0; i < orders.length(); i++) {
						HistoryOrderBean order = new HistoryOrderBean();
						JSONObject jsonobject = (JSONObject) orders.opt(i);

						order.setId(jsonobject.getInt("id"));
						order.setAddress(jsonobject.getString("address"));
						order.setIndividuation(jsonobject
								.getString("individuation"));
						order.setStatus(jsonobject.getInt("status"));
						order.setOrder_code(jsonobject.getString("order_code"));
						order.setService_id(jsonobject.getInt("service_id"));
						order.setService_code(jsonobject
								.getString("service_code"));
						order.setReserve_time(jsonobject
								.getString("reserve_time"));

						historyOrderBeans.add(order);

					}
					// A full page of 6 means more may follow; fewer, e.g. 4, sets isall so
					// onScroll stops asking.
					if (orders.length() == 6) {
						isall = false;
					} else {
						isall = true;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (historyOrderBeans.size() == 0) {
					order_null_img.setVisibility(View.VISIBLE);
					mListView.setVisibility(View.GONE);
				} else {
					order_null_img.setVisibility(View.GONE);
					mListView.setVisibility(View.VISIBLE);
					if (adapter != null) {
						adapter.notifyDataSetChanged();

						// Removing the footer and clearing isLoading lets onScroll start the next
						// page.
						lvShow.removeFooterView(footer);
						isLoading = false;
					} else {
						// The adapter is built once over the shared list; later responses only
						// notify it.
						adapter = new HistoryOrderAdapter(
								HistoryView.this, historyOrderBeans);

						lvShow.addFooterView(footer);
						mListView.setAdapter(adapter);
						lvShow.removeFooterView(footer); // 防止在这一次的刷新后，立马又加载了一次
					}
				}
				
				mListView.onRefreshComplete();
				// The scroll listener is set only here, so onScroll cannot request pages before
				// the first response arrives.
				lvShow.setOnScrollListener(HistoryView.this);
				isDownRef = false;
				break;
			default:
				break;
			}
		}
	};

	private void queryHistoryOrder(int order_id) {

		 // last_cursor selects the page; 0 means the newest.
		 String url = "https://api.orders.example/app/orders?user_id=" +
		 MainActivity.uuid +"&last_cursor=" + order_id+"&status=history";

		// Sends the stored token, or null if none is saved.
		new HttpConnectionUtils(mhandler, GETHISTORY).get(url,
				appPrefs.getString(TOKEN, null));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id){
			case android.R.id.home:
				finish();
				break;
			default:
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	View footer;
	/**
	 * isLoading blocks repeat page requests until a response arrives, isToast lets the end-of-list
	 * branch run once, and isall comes from the last page's size.
	 */
	boolean isLoading, isToast, isall;

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if (isLoading) {
			return;
		}
		int lastVisiblePosition = lvShow.getLastVisiblePosition(); // 获得当前屏幕显示的最后一个item的id
		// True when the last row is visible, e.g. 6 items with last visible position 5.
		if ((lastVisiblePosition + 1) == totalItemCount) { // 如果最后一个ID等于这个适配器的所有项的总和

			if (isall) {
				if (!isToast) {
					isToast = true;
					new Thread() {
						public void run() {
							try {
								Thread.sleep(3000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}.start();
				}

			} else {

				// 首先要判断isLoading，如果正在下拉刷新然后又上拉刷新了，那么前一次的刷新则是无效的，所以要全局设置刷新状态。
				isLoading = true;
				// The footer and next request are skipped while the list has no rows; isLoading
				// stays set.
				if (totalItemCount > 0) {

					lvShow.addFooterView(footer);

					new Thread() {
						public void run() {
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}

							// The cursor is the id of the last loaded order, as in a pull-up.
							if (historyOrderBeans.size() > 0) {
								queryHistoryOrder(historyOrderBeans.get(
										historyOrderBeans.size() - 1).getId());
							}
						}
					}.start();
				}
			}
		}
	}

}
