/*
 * Shows the signed-in user's current orders in a pull-to-refresh list, loaded from a server page
 * by page using a cursor, and lets the user cancel, process, pay for, evaluate and share orders.
 * Every request goes through HttpConnectionUtils with mhandler and a request code. Each reply
 * comes back to mhandler.succeed, which switches on that code, updates orderBeanList and redraws
 * through updateView. Code that gets MyOrderHandler from the application drives the actions with
 * message codes 0 to 8. The two handlers and the scroll callbacks all share orderBeanList, the
 * remembered row positions, order_id and the flags isLoading, isall, isToast and isDownRef.
 */
package com.alvano.mayi.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alvano.mayi.R;
import com.alvano.mayi.adapter.OrderAdapter;
import com.alvano.mayi.application.AntApplication;
import com.alvano.mayi.bean.CurrentSupportsBean;
import com.alvano.mayi.bean.OrderBean;
import com.alvano.mayi.bean.UserBean;
import com.alvano.mayi.tools.DownLoadImage;
import com.alvano.mayi.tools.HttpConnectionUtils;
import com.alvano.mayi.tools.HttpHandler;
import com.alvano.mayi.tools.WXShareTool;
import com.alvano.mayi.ui.ScoreDialog;
import com.alvano.mayi.ui.pulltorefresh.ILoadingLayout;
import com.alvano.mayi.ui.pulltorefresh.PullToRefreshBase;
import com.alvano.mayi.ui.pulltorefresh.PullToRefreshListView;
import com.alvano.mayi.view.EvaluationView;
import com.alvano.mayi.view.MainActivity;
import com.alvano.mayi.view.OrderInfoView;
import com.alvano.mayi.view.RegisterView;
import com.alvano.mayi.view.SelectPayView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnScrollListener so that onScroll can request the next page when the bottom of the
 * list shows. updateView attaches the listener, so paging by scrolling only starts after the first
 * reply has been displayed.
 */
public class OrderFragment extends Fragment implements AbsListView.OnScrollListener {

	/**
	 * Request code for fetching share content. It shares one number space with the other codes
	 * given to HttpConnectionUtils, so it must stay distinct from 4, 5, 6, 7, 8 and 11, or succeed
	 * would take the wrong branch.
	 */
	private static final int GET_SHARE = 1;
	private OrderAdapter adapter;
	private PullToRefreshListView mListView = null;
	private View root;
	private UserBean userBean;
	private int position;
	private AntApplication application;
	private MyOrderHandler handler;

	private LinearLayout prompt_lin;
	private final String ANT_NAME = "ant";
	private final String TOKEN = "token";
	private SharedPreferences appPrefs = null;

	/**
	 * Request codes passed to HttpConnectionUtils with mhandler and handed back as num to succeed,
	 * which switches on them.
	 */
	private final int GETTOKEN = 4;
	private final int GETOEDER = 5;
	private final int DISPOSEORDER = 7;
	private final int CANCELORDER = 6;
	private final int SHARE = 8;

	private LocationManager locationManager; // 位置管理器
	private String locationProvider;

	/**
	 * Rating state for the score dialog. These are fields, so they keep their values from one
	 * dialog to the next, and good starts selected. isdouble is recomputed on every tap and blocks
	 * submission while it is true.
	 */
	private boolean good = true, medium = false, bad = false, isdouble = false;
	private final int EVALUATE = 11;
	/**
	 * Orders behind the list, in the order the server sent them. It is given to OrderAdapter; new
	 * pages are appended to it, and a replacing query clears it first.
	 */
	private List<OrderBean> orderBeanList = new ArrayList<OrderBean>();
	/**
	 * Rows chosen by cancelOrder and disposeOrder. They are read later, when the matching reply or
	 * animation arrives.
	 */
	private int removePosition = 0, disposePosition = 0;
	/**
	 * Id of the order being shared. Message 5 sets it, and share, sharehHandle code 2 and the
	 * SHARE reply all read it.
	 */
	private int order_id = 0;
	private boolean ischeck = false;

	private ProgressDialog pd;
	/**
	 * Set before a query whose result should replace the list instead of extending it. The
	 * GETOEDER reply clears the list when this is true, and updateView resets it.
	 */
	private boolean isDownRef = false;
	private ScoreDialog scoreDialog;
	/**
	 * Id sent by message 1. The CANCELORDER reply compares it with the id of the only remaining
	 * row.
	 */
	int cancelId = 0;

	private ListView lvShow = null;
	private ImageView order_null_img;

	/**
	 * The GET_SHARE reply registers this handler on the application. Code 2 reports the share for
	 * order_id to the server, and code 4 shows a toast saying the share was cancelled.
	 */
	private Handler sharehHandle = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 2:
				share(order_id);
				break;
			case 4:
				Toast.makeText(getActivity(), "取消晒单", Toast.LENGTH_LONG).show();
				break;
			default:
				break;
			}
		}

	};
	
	/**
	 * Footer view shown while the next page loads; onViewCreated inflates it once and it is reused
	 * for every page.
	 */
	View footer;
	/**
	 * True from the moment a page request starts until updateView refreshes an existing adapter;
	 * while it is true, onScroll returns early.
	 */
	boolean isLoading = false;
	boolean isToast = false;
	/**
	 * True when the last page held fewer than six orders, which means no further page is
	 * requested.
	 */
	boolean isall = false;


	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Skips work while a page request is still running, so repeated scroll callbacks at the
		// bottom start only one request.
		if(isLoading){
			return;
		}
		
		  //判断滚动到底部  
        int lastItemid = lvShow.getLastVisiblePosition();  
      
        // getLastVisiblePosition also counts header and footer rows. For example, with
        // totalItemCount 7 and the last visible position 6, the bottom has been reached.
        if((lastItemid + 1) == totalItemCount){     
        	// Once every page is loaded, no request is made. isToast is set, and a thread clears
        	// it three seconds later through message 8, so this branch runs at most once in each
        	// three-second window.
        	if(isall){
        		if(isToast){
        			return;
        		}
   			 isToast = true;
      		 new Thread() {
					@Override
					public void run() {
	
						try {
							Thread.sleep(3000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						handler.sendMessage(handler.obtainMessage(8, null));
					}
				}.start();
      		 
        		 return ;
        	}
        	// Set before the footer and the delayed request are added, so that later scroll
        	// callbacks return early.
        	isLoading = true;
        	// The id of the last order becomes the cursor, so the server returns only the orders
        	// after it.
        	if (totalItemCount > 0 ) {
      			lvShow.addFooterView(footer);
      			new Thread() {
      				public void run() {
      					try {
      						// Waits one second, then calls queryOrder from this background thread.
      						Thread.sleep(1000);
      					} catch (InterruptedException e) {
      						e.printStackTrace();
      					}

      					if (orderBeanList.size() > 0) {
      						queryOrder(
      								orderBeanList.get(orderBeanList.size() - 1).getId());
      					}
      				}
      			}.start();
      			
      			}
        }  
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflateAndSetupView(inflater, container, savedInstanceState,
				R.layout.order_layout);
	}

	/**
	 * Inflates the layout and detaches it from any existing parent.
	 */
	private View inflateAndSetupView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState, int layoutResourceId) {
		// Passing false leaves attaching to the fragment system. The view is also kept in root for
		// the findViewById calls in onViewCreated.
		root = inflater.inflate(layoutResourceId, container, false);
		ViewGroup vg = (ViewGroup) root.getParent();
		if (vg != null)
			vg.removeView(root);
		return root;
	}

	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Registers MyOrderHandler on the application so that other screens can post messages to
		// it. updateView reads userBean again before deciding what to show.
		application = (AntApplication) getActivity().getApplication();
		handler = new MyOrderHandler();
		application.setOrderHandler(handler);
		userBean = application.getUserBean();
		mListView = (PullToRefreshListView) root
				.findViewById(R.id.pull_refresh_list);
		lvShow = mListView.getRefreshableView();
		order_null_img = (ImageView) root.findViewById(R.id.order_null_img);
		prompt_lin = (LinearLayout) root.findViewById(R.id.prompt_lin);

		Button login_button = (Button) root.findViewById(R.id.login_button);
		login_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), RegisterView.class);
				startActivity(intent);
			}
		});

		// The token stored under TOKEN is written by the GETTOKEN reply and sent with every
		// request. It must be loaded before queryOrder, which reads it.
		appPrefs = getActivity().getSharedPreferences(ANT_NAME,
				Context.MODE_PRIVATE);
		// A cursor of 0 asks for the first page.
		queryOrder(0);
		footer = LayoutInflater.from(getActivity()).inflate(  
	            R.layout.footer, null); 
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(getActivity(), OrderInfoView.class);
				// Opens the order detail screen for the tapped row, using the list position
				// directly as an index into orderBeanList.
				intent.putExtra("order_id", orderBeanList.get(position).getId());
				getActivity().startActivity(intent);
			
			}
		});

		mListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Pull-down replaces the whole list with the first page.
						isDownRef = true;
						queryOrder(0);

					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Asks for orders after the last one shown, or starts over when the list
						// is empty. Because the mode is PULL_FROM_START, this runs only if the
						// mode is changed to allow pulling from the end.
						if (orderBeanList.size() > 0) {
							queryOrder(
									orderBeanList.get(orderBeanList.size() - 1)
											.getId());
						} else {
							queryOrder(0);
						}
					}
				});
		// 设置下拉刷新可用
		mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		mListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

			@Override
			public void onLastItemVisible() {
			
			}
		});

		initIndicator();

		locationManager = (LocationManager) getActivity().getSystemService(
				Context.LOCATION_SERVICE);
		// 获取所有可用的位置提供器
		List<String> providers = locationManager.getProviders(true);
		// GPS is preferred, then network. If neither provider is enabled, locationProvider stays
		// null and the cancel and process requests carry no position.
		if (providers.contains(LocationManager.GPS_PROVIDER)) {
			locationProvider = LocationManager.GPS_PROVIDER;
		} else if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
			locationProvider = LocationManager.NETWORK_PROVIDER;
		} else {
			Toast.makeText(getActivity(), "没有可用的位置服务，请确认位置权限已开",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Remembers the row in removePosition, which only removeListItem reads.
	 */
	private void cancelOrder(int order_id, int position) {
		removePosition = position;

		// Uses only the last known fix and never asks for a new one, so the position can be
		// missing or old.
		Location location = null;
		if (locationProvider != null) {
			location = locationManager.getLastKnownLocation(locationProvider);
		}

		String locationStr = null;
		if (location != null) {
			// For example, latitude 31.2 and longitude 121.5 give "31.2,121.5". When there is no
			// fix, the value stays null, and org.json's put with a null value removes the key, so
			// "position" is left out of the body.
			locationStr = location.getLatitude() + "," + location.getLongitude();
		}

		HttpEntity entity = null;
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("user_id", MainActivity.uuid);
			jsonObject.put("user_type", 0);
			jsonObject.put("position", locationStr);

			// If building the body throws, entity stays null and the request below is still sent.
			entity = new StringEntity(jsonObject.toString(), "utf-8");
		} catch (Exception e) {
			e.printStackTrace();
		}

		String urlString = "https://api.antservice.example/app/orders/" + order_id + "/cancel";
		// The reply is handled under CANCELORDER in succeed. The token is null if none has been
		// stored.
		new HttpConnectionUtils(mhandler, CANCELORDER).put(urlString, entity,
				appPrefs.getString(TOKEN, null));
	}

	private void disposeOrder(int order_id, int position) {
		disposePosition = position;

		// The region code comes from the first supported region. If that list is empty or null,
		// the exception is caught by the catch block below and entity stays null.
		List<CurrentSupportsBean> currentSupportsBeans = application
				.getCurrentSupportsBeans();

		Location location = null;
		if (locationProvider != null) {
			location = locationManager.getLastKnownLocation(locationProvider);
		}

		String locationStr = null;
		if (location != null) {
			locationStr = location.getLatitude() + "," + location.getLongitude();
		}

		HttpEntity entity = null;
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("user_id", MainActivity.uuid);
			jsonObject.put("user_type", 0);
			jsonObject.put("position", locationStr);
			jsonObject.put("status", 5);
			jsonObject.put("region_code",
					currentSupportsBeans.get(0).getCode());

			entity = new StringEntity(jsonObject.toString(), "utf-8");
		} catch (Exception e) {
			e.printStackTrace();
		}

		String urlString = "https://api.antservice.example/app/orders/" + order_id + "/process";
		new HttpConnectionUtils(mhandler, DISPOSEORDER).put(urlString, entity,
				appPrefs.getString(TOKEN, null));
	}

	private void queryOrder(int order_id) {

		// last_cursor is the id of the last order already held, or 0 for the first page. The
		// GETOEDER reply appends the results unless isDownRef is set.
		String urlString = "https://api.antservice.example/app/orders?user_id=" + MainActivity.uuid
				+ "&last_cursor=" + order_id + "&status=current";
		new HttpConnectionUtils(mhandler, GETOEDER).get(urlString,
				appPrefs.getString(TOKEN, null));
	}

	/**
	 * Reports a finished share for order_id. The SHARE reply then removes that order's row.
	 */
	private void share(int order_id) {
		HttpEntity entity = null;
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("user_id", MainActivity.uuid);
			entity = new StringEntity(jsonObject.toString(), "utf-8");
		} catch (Exception e) {
			e.printStackTrace();
		}

		String urlString = "https://api.antservice.example/app/orders/" + order_id + "/share";
		new HttpConnectionUtils(mhandler, SHARE).put(urlString, entity, appPrefs.getString(TOKEN, null));
	}

	private void initIndicator() {

		// The first flag selects the pull-down header labels and the second selects the pull-up
		// footer labels, so each proxy changes only one end.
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

	private void updateView() {
		int index = lvShow.getFirstVisiblePosition();
		View v = lvShow.getChildAt(0);
		int top = (v == null) ? 0 : v.getTop();
		System.out.println("top:" + index + top + 40);
		// Clears the replace flag once a reply has been shown, so that later pages append.
		isDownRef = false;
		userBean = application.getUserBean();

		// When userBean is null, the visibilities are left as they were. A missing phone number
		// (null, empty or the text "null") shows the login prompt instead of the list.
		if (userBean != null) {
			if (userBean.getPhone() == null || "".equals(userBean.getPhone())
					|| "null".equals(userBean.getPhone())) {
				mListView.setVisibility(View.GONE);
				order_null_img.setVisibility(View.GONE);
				prompt_lin.setVisibility(View.VISIBLE);
			} else {
				if (orderBeanList.size() != 0) {
					// An existing adapter only needs notifying. The footer added for scroll paging
					// is removed and paging is unlocked.
					if(adapter != null){
						adapter.notifyDataSetChanged();
						lvShow.removeFooterView(footer);
						isLoading = false;

					}else{
						adapter = new OrderAdapter(getActivity(),orderBeanList);
						// The footer is added before setAdapter so that ListView wraps the adapter
						// for footers, which lets later addFooterView calls work on older Android
						// versions. It is removed again straight away.
						lvShow.addFooterView(footer);
						mListView.setAdapter(adapter);
						lvShow.removeFooterView(footer);
						
					}	

					mListView.setVisibility(View.VISIBLE);
					order_null_img.setVisibility(View.GONE);
					prompt_lin.setVisibility(View.GONE);
				} else {
					mListView.setVisibility(View.GONE);
					order_null_img.setVisibility(View.VISIBLE);
					prompt_lin.setVisibility(View.GONE);
					// Drops the adapter so that the next non-empty reply creates a new one.
					adapter = null;
				}
			}
		}

		// Ends the refresh spinner on every path, including when userBean is null, and attaches
		// the scroll listener that pages at the bottom.
		mListView.onRefreshComplete();
		lvShow.setOnScrollListener(this);
	}

	/**
	 * 根据位置得到view对象
	 */
	public View getViewByPosition(int pos, ListView listView) {
		// Rows on screen are returned from the ListView's children. Rows off screen are built new
		// by the adapter with no recycled view, so changes made to them do not appear on screen.
		// For example, with the first visible row at 3 and five children, rows 3 to 7 are on
		// screen and pos 5 maps to child 2.
		final int firstListItemPosition = listView.getFirstVisiblePosition();
		final int lastListItemPosition = firstListItemPosition
				+ listView.getChildCount() - 1;

		if (pos < firstListItemPosition || pos > lastListItemPosition) {
			return listView.getAdapter().getView(pos, null, listView);
		} else {
			final int childIndex = pos - firstListItemPosition;
			return listView.getChildAt(childIndex);
		}
	}

	/**
	 * 删除列表中的对象
	 */
	protected void removeListItem(View rowView, int positon) {

		// Removes the order at removePosition, set by cancelOrder, only when the animation ends.
		// The animation itself runs only on rowView.
		Animation animation = AnimationUtils.loadAnimation(rowView.getContext(),
				R.anim.item_anim);
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {

				orderBeanList.remove(removePosition);
				adapter.notifyDataSetChanged();
				animation.cancel();
			}
		});
		rowView.startAnimation(animation);

	}

	/**
	 * The dialog sends 3 for good, 2 for medium and 1 for bad. The reply is handled under
	 * EVALUATE.
	 */
	private void evaluate(int number, int order_id) {
		HttpEntity entity = null;
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("number", number);
			entity = new StringEntity(jsonObject.toString(), "utf-8");
		} catch (Exception e) {
			e.printStackTrace();
		}

		String urlString = "https://api.antservice.example/app/orders/" + order_id + "/evaluate";
		new HttpConnectionUtils(mhandler, EVALUATE).put(urlString, entity,
				appPrefs.getString(TOKEN, null));
	}

	private void showDialog(final int order_id) {

		scoreDialog = new ScoreDialog(getActivity(),
				R.style.ScoreDialogStyle,
				new ScoreDialog.ScoreDialogListener() {

					@Override
					public void onClick(View view, TextView tvQuestion,
							ImageView check1, ImageView check2, ImageView check3) {
						switch (view.getId()) {
						case R.id.check1:
							// Tapping a checked box unchecks it. Tapping an unchecked box selects
							// it and clears the other two. For example, starting from good, a tap
							// on check2 sets medium true, sets good and bad false, and makes
							// isdouble false.
							if (good) {
								good = false;
								isdouble = medium && bad;
								view.setBackgroundResource(R.mipmap.checkbox_normal);

							} else {
								good = true;
								medium = false;
								bad = false;
								check1.setBackgroundResource(R.mipmap.checkbox_pressed);
								check2.setBackgroundResource(R.mipmap.checkbox_normal);
								check3.setBackgroundResource(R.mipmap.checkbox_normal);
								isdouble = medium || bad;
							}
							break;

						case R.id.check2:
							if (medium) {
								medium = false;
								isdouble = good && bad;
								view.setBackgroundResource(R.mipmap.checkbox_normal);
							} else {
								medium = true;
								good = false;
								bad = false;
								check2.setBackgroundResource(R.mipmap.checkbox_pressed);
								check1.setBackgroundResource(R.mipmap.checkbox_normal);
								check3.setBackgroundResource(R.mipmap.checkbox_normal);
								isdouble = good || bad;
							}
							break;

						case R.id.check3:
							if (bad) {
								bad = false;
								isdouble = medium && good;
								view.setBackgroundResource(R.mipmap.checkbox_normal);
							} else {
								bad = true;
								good = false;
								medium = false;
								check3.setBackgroundResource(R.mipmap.checkbox_pressed);
								check1.setBackgroundResource(R.mipmap.checkbox_normal);
								check2.setBackgroundResource(R.mipmap.checkbox_normal);
								isdouble = medium || good;
							}
							break;

						case R.id.linearLayout3:
							// Submission shows a toast if nothing is chosen or if isdouble is set.
							// Otherwise it sends the one rating that is chosen.
							if (!good && !medium && !bad) {
								Toast.makeText(getActivity(), "请选择一个评价",
										Toast.LENGTH_LONG).show();
							} else if (isdouble) {
								Toast.makeText(getActivity(), "只能选择一个评价",
										Toast.LENGTH_LONG).show();
							} else {
								if (good) {
									evaluate(3, order_id);
								}
								if (medium) {
									evaluate(2, order_id);
								}
								if (bad) {
									evaluate(1, order_id);
								}
							}
							break;
						}
						// The question text uses color two while no rating is chosen, and black
						// otherwise.
						if (!good && !medium && !bad) {
							tvQuestion.setTextColor(getResources().getColor(
									R.color.two));
						} else {
							tvQuestion.setTextColor(getResources().getColor(
									R.color.black));
						}
					}

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// The EVALUATE reply reads this to decide whether to start a share after
						// rating.
						ischeck = buttonView.isChecked();
					}
				});
		scoreDialog.setCancelable(false);
		scoreDialog.show();
	}

	/**
	 * 服务器请求
	 */
	protected Handler mhandler = new HttpHandler(getActivity()) {

		@Override
		protected void succeed(JSONObject json, int num) {
			super.succeed(json, num);
			switch (num) {
			case GETTOKEN: {
				// Stores xsrf-token under TOKEN. If the key is missing, the exception is logged
				// and apply commits an empty edit.
				SharedPreferences.Editor prefsEditor = appPrefs.edit();
				try {
					prefsEditor.putString(TOKEN, json.getString("xsrf-token"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				prefsEditor.apply();
			}
				break;

			case GETOEDER: {
				// Clears the list first only for a replacing query. Otherwise the new rows follow
				// the existing ones.
				if (isDownRef)
					if (orderBeanList != null)
						orderBeanList.clear();
				try {
					JSONArray orderArray = json.getJSONArray("orders");
					for (int i = 0; i < orderArray.length(); i++) {
						OrderBean orderBean = new OrderBean();
						JSONObject jsonObject = (JSONObject) orderArray.opt(i);
						// Orders with status 99 are left out. A missing field throws, which stops
						// the loop, skips updateView and keeps the rows already added, though pd
						// is still dismissed.
						if (jsonObject.getInt("status") != 99) {
							orderBean.setId(jsonObject.getInt("id"));
							orderBean.setAddress(jsonObject
									.getString("address"));
							orderBean.setIndividuation(jsonObject
									.getString("individuation"));
							orderBean.setStatus(jsonObject.getInt("status"));
							orderBean.setOrder_code(jsonObject
									.getString("order_code"));
							orderBean.setService_id(jsonObject
									.getInt("service_id"));
							orderBean.setService_code(jsonObject
									.getString("service_code"));
							orderBean.setReserve_time(jsonObject
									.getString("reserve_time"));
							orderBean.setFinish(jsonObject.getInt("finish"));
							orderBean.setEvaluate(jsonObject.getInt("evaluate"));
							orderBean.setShare(jsonObject.getInt("share"));
							orderBeanList.add(orderBean);
						}
					}
					// A full page is six orders, counted before the status-99 filter. For example,
					// six returned with one of them at status 99 adds five rows and keeps isall
					// false, while four returned sets isall true.
					if(orderArray.length() == 6){	
						isall = false;
					}else{
						isall = true;
					}
					updateView();
				} catch (JSONException e) {
					e.printStackTrace();

				}
				if (pd != null) {
					pd.dismiss();
				}
			}
				break;
			case CANCELORDER: {
				try {
					json.getString("time");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// The list is fetched again, behind a progress dialog, only when it is empty or
				// its single row is the cancelled order. In that case the row is removed first, so
				// the new first page fills an empty list.
				if (orderBeanList.size() == 0
						|| (orderBeanList.size() == 1 && orderBeanList.get(0)
								.getId() == cancelId)) {
					if (orderBeanList.size() == 1) {
						orderBeanList.remove(0);
					}
					// pd is dismissed by the GETOEDER reply that follows.
					pd = ProgressDialog.show(getActivity(), "",
							"加载中，请等待…");
					queryOrder(0);
				}
			}
				break;

			case DISPOSEORDER: {
				String time = null;
				try {
					time = json.getString("time");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// A reply carrying time marks the row at disposePosition with status 6 and opens
				// the payment screen with that order's id and service code.
				if (time != null) {
					orderBeanList.get(disposePosition).setStatus(6);
					adapter.notifyDataSetChanged();
					Intent intent = new Intent(getActivity(),SelectPayView.class);
					intent.putExtra("order",orderBeanList.get(disposePosition).getId());
					intent.putExtra("code",orderBeanList.get(disposePosition).getService_code());
					
					startActivity(intent);
				}
			}
				break;

			case GET_SHARE: {
				try {
					// Registers sharehHandle before sharing so that the result of the share can
					// reach it through the application.
					application.setShareHandler(sharehHandle);
					final String title = json.getString("title");
					final String image = json.getString("image");
					final String link = json.getString("link");
					final String description = json.getString("description");

					// With no image, a bundled thumbnail is used. Otherwise the image is
					// downloaded and decoded in the callback before sharing. A missing field
					// throws into the catch block and nothing is shared.
					if (image == null || "".equals(image)
							|| "null".equals(image)) {
						Bitmap thumb = BitmapFactory.decodeResource(
								getResources(),
								R.mipmap.send_music_thumb);
						WXShareTool.shareWebPage(getActivity(), link, title,
								description, thumb, 0);
					} else {
						DownLoadImage.downLoad(image,
								new DownLoadImage.LoadImageCallback() {

									@Override
									public void loadImage(byte[] result) {
										Bitmap thumb = BitmapFactory
												.decodeByteArray(result, 0,
														result.length);
										WXShareTool.shareWebPage(
												getActivity(), link, title,
												description, thumb, 0);
									}
								});
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
				break;

			case SHARE: {
					// The row of the shared order, which message 5 names by its id.
					for (int i = 0; i < orderBeanList.size(); i++)
						if (orderBeanList.get(i).getId() == order_id)
							position = i;
					// position holds the last index whose id matched. That row is removed and the
					// list redrawn.
					orderBeanList.remove(position);
					adapter.notifyDataSetChanged();
					Toast.makeText(getActivity(), getResources().getString(R.string.share_success), Toast.LENGTH_LONG).show();
			}
			break;

			case EVALUATE: {
				String time = null;
				try {
					time = json.getString("time");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (time != null) {
					// After a successful rating, the list is reloaded from the start.
					isDownRef = true;
					queryOrder(0);
					if (ischeck) {
						if (handler != null) {
							Message message = new Message();
							message.what = 5;
							Bundle bundle = new Bundle();
							bundle.putInt("order_id", order_id);
							message.setData(bundle);
							// handleMessage is called directly, so message 5 runs right away on
							// this thread, before the dialog closes.
							handler.handleMessage(message);
						}
					}
					scoreDialog.dismiss();
				}
			}
				break;
			}
		}
	};

	/**
	 * Handles messages posted through the application: 0 loads orders, 1 cancels, 2 processes, 3
	 * opens payment, 4 opens evaluation, 5 fetches share content, 6 reports a share, 7 marks a row
	 * done and 8 clears isToast.
	 */
	public final class MyOrderHandler extends Handler {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// An order_id of 0 starts over and replaces the list. Any other id pages after that
			// order and appends.
			if (msg.what == 0) {
				if (pd != null) {
					pd = ProgressDialog.show(getActivity(),
							"", "加载中，请等待…");
				}
				int order_id = msg.getData().getInt("order_id");
				if (order_id != 0) {
					queryOrder(order_id);
				} else {
					isDownRef = true;
					queryOrder(0);
				}

			}

			if (msg.what == 1) {
				cancelId = msg.getData().getInt("order_id");
				int position = msg.getData().getInt("position");
				cancelOrder(cancelId, position);

			}

			if (msg.what == 2) {
				int order_id = msg.getData().getInt("order_id");
				int position = msg.getData().getInt("position");
				disposeOrder(order_id, position);

			}
			if (msg.what == 3) {
				int order_id = msg.getData().getInt("order_id");
				String order_code = msg.getData().getString("order_code");
				// Kept for later replies that act on a row by index, such as message 7.
				position = msg.getData().getInt("position");
				// Registers this handler on the application again before the payment screen opens,
				// so replies from it reach this fragment.
				application.setOrderHandler(handler);
				Intent intent = new Intent(getActivity(), SelectPayView.class);
				intent.putExtra("order", order_id);
				intent.putExtra("code", order_code);
				startActivity(intent);
			}
			if (msg.what == 4) {
				int order_id = msg.getData().getInt("order_id");
				position = msg.getData().getInt("position");
				String code = msg.getData().getString("order_code");

				Intent intent = new Intent(getActivity(),
						EvaluationView.class);
				intent.putExtra("order_id", order_id);
				intent.putExtra("serviceCode", code);
				// Adds FLAG_ACTIVITY_NEW_TASK to the evaluation screen's intent before it is
				// started.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
			
			if (msg.what == 5) {
				// Sets the order_id field, which later calls to share read through sharehHandle
				// code 2 or message 6.
				order_id = msg.getData().getInt("order_id");
				position = msg.getData().getInt("position");
				
				String serviceCode = msg.getData().getString("serviceCode");
				String url = "https://api.antservice.example/shares?type=moments&service_code=" + serviceCode;
				new HttpConnectionUtils(mhandler,GET_SHARE).get(url, appPrefs.getString(TOKEN, null));
			}
			
			if (msg.what == 6) {
				share(order_id);
			}
			
			if(msg.what == 7){
				// Marks the row stored by message 3 or 4 as finished and evaluated, then redraws
				// the list.
				orderBeanList.get(position).setFinish(1);
				orderBeanList.get(position).setEvaluate(1);
				adapter.notifyDataSetChanged();
			}
			if(msg.what == 8){
				// The scroll thread sends this three seconds after the end of the list was
				// reached, which allows that branch to run again.
				isToast = false;
			}
		}
	}

}
