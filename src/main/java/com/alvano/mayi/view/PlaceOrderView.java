/*
 * Runs the booking screen for the service whose code is "01": the user picks a time and an address
 * and then places an order. onCreate loads that service from the application's cache, asks the
 * server for its items and, when no addresses are cached, for the user's addresses. A confirmed
 * order is posted. On success, the chosen address is made the default with a PUT request, and that
 * reply closes the screen and notifies the main and order handlers. Every request goes through
 * HttpConnectionUtils, and its reply comes back to the one handler mhandler, tagged with the mark
 * given at construction. The pay button is only made clickable once both selectdate and address
 * are set.
 */
package com.alvano.mayi.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.SendStrategyEnum;
import com.baidu.mobstat.StatService;
import com.alvano.mayi.R;
import com.alvano.mayi.application.AntApplication;
import com.alvano.mayi.bean.AddressBean;
import com.alvano.mayi.bean.CurrentSupportsBean;
import com.alvano.mayi.bean.ServiceBean;
import com.alvano.mayi.bean.ServicesBean;
import com.alvano.mayi.bean.UserBean;
import com.alvano.mayi.bean.ViewBean;
import com.alvano.mayi.fragment.OrderFragment;
import com.alvano.mayi.tools.Constants;
import com.alvano.mayi.tools.HttpConnectionUtils;
import com.alvano.mayi.tools.HttpHandler;
import com.alvano.mayi.tools.imgcache.ImageLoader;
import com.alvano.mayi.ui.DateDialog;
import com.alvano.mayi.ui.DateDialog.PriorityListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaceOrderView extends ActionBarActivity {
	private TextView type_left, address_left;
	private TextView pay;
	private AntApplication application;
	/**
	 * GETSERVER, PLACEORDER, GET_ADDRESS and ALTER_ADDRESS are the marks that mhandler.succeed
	 * switches on to tell replies apart.
	 */
	private final int GETSERVER = 5;
	private final int PLACEORDER = 6;
	private final int ALTER_ADDRESS = 8;
	private final String ANT_NAME = "ant";
	private final String TOKEN = "token";
	/**
	 * REQUSET and LOGIN are passed as request codes, but onActivityResult compares them against
	 * the result code.
	 */
	public static final int REQUSET = 1;
	public static final int LOGIN = 2;
	private ServicesBean servicesBean;
	/**
	 * Null means no address has been chosen; together with selectdate it decides whether pay may
	 * be clicked.
	 */
	private String address = null;
	/**
	 * Built by the date dialog callback; stays null until a time is picked and is sent as
	 * reserve_time.
	 */
	private String selectdate = null;
	private List<AddressBean> addressBeans;
	/**
	 * Id of the chosen address; alterAddress puts it into the path when marking that address as
	 * default.
	 */
	private int addressId;
	private SharedPreferences appPrefs = null;
	private List<ServiceBean> serviceBeans = new ArrayList<ServiceBean>();
	private final int GET_ADDRESS = 7;
	private UserBean userBean;
	private MainActivity.MyMainHandler mHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.place_order_view);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setNavigationIcon(R.mipmap.ic_menu_back);
		toolbar.setTitle(R.string.household_cleaning);
		toolbar.setTitleTextColor(Color.parseColor("#ffffff"));
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		// Statistics are configured before anything else so that the later onResume call reports
		// with these settings.
		initCount();
		ImageLoader imageLoader = new ImageLoader(PlaceOrderView.this);
		application = (AntApplication) getApplication();
		userBean=application.getUserBean();
		address_left = (TextView) this.findViewById(R.id.address_left);

		TextView price = (TextView) this.findViewById(R.id.price);
		List<ServicesBean> servicesBeans = application.getServicesBeans();
		// If several services share code "01", the last one wins; if none match, servicesBean
		// stays null and the header is left unfilled.
		for (int i = 0; i < servicesBeans.size(); i++) {
			if (servicesBeans.get(i).getCode().equals("01")) {
				servicesBean = servicesBeans.get(i);
			}
		}

		ImageView img = (ImageView) this.findViewById(R.id.img);
		RelativeLayout top_rel = (RelativeLayout) findViewById(R.id.top_rel);
		int displayWidth = getWindowManager().getDefaultDisplay().getWidth();
		ViewBean viewBean = application.getViewBean();
		if (viewBean != null) {
			// The header keeps the cached image's aspect ratio at full screen width: a 1080-pixel
			// screen and a 720x360 ViewBean give a scale of 1.5 and a height of 540.
			float scale = (float) displayWidth / viewBean.getWidth();
			LinearLayout.LayoutParams img_para = (LinearLayout.LayoutParams) top_rel
					.getLayoutParams();
			img_para.height = (int) (viewBean.getHeight() * scale);
			img_para.width = displayWidth;
			top_rel.setLayoutParams(img_para);
		}

		if (servicesBean != null) {
			price.setText(servicesBean.getTitle());
			imageLoader.DisplayImage(servicesBean.getSlide_image(), img,
					displayWidth);
			top_rel.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(PlaceOrderView.this,
							IndexWebView.class);
					Bundle b = new Bundle();
					b.putString("title", servicesBean.getName());
					b.putString("url", servicesBean.getContent_url());
					intent.putExtras(b);
					PlaceOrderView.this.startActivity(intent);
				}
			});
		}
		this.mHandler = application.getMainHandler();
		// The token is read from these preferences for every request, so this must run before
		// queryService and queryAddress below.
		appPrefs = PlaceOrderView.this.getSharedPreferences(ANT_NAME,
				Context.MODE_PRIVATE);

		type_left = (TextView) this.findViewById(R.id.type_left);
		RelativeLayout time_rel = (RelativeLayout) findViewById(R.id.time_rel);
		time_rel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				final DisplayMetrics dm = new DisplayMetrics();
				PlaceOrderView.this.getWindowManager().getDefaultDisplay()
						.getMetrics(dm);
				int width = dm.widthPixels; // 获取屏幕分辨率宽度
				int height = dm.heightPixels;
				Calendar c = Calendar.getInstance();
				int currentYear = c.get(Calendar.YEAR);
				// Calendar.MONTH counts from zero, which is why currentMonth + 1 is handed to the
				// dialog.
				int currentMonth = c.get(Calendar.MONTH);
				int currentDate = c.get(Calendar.DATE);
				int todayOfWeek = c.get(Calendar.DAY_OF_WEEK);
				int hour = c.get(Calendar.HOUR_OF_DAY);

				// From 20:00 on the earliest bookable day moves one day further
				if (hour > 19) {
					DateDialog dateDialog = new DateDialog(
							PlaceOrderView.this,
							new PriorityListener() {

								@Override
								public void refreshPriorityUI(String date,
										String month, String year, String day,
										String hours, String mins) {
									// Plain string concatenation with seconds fixed at "00", so
									// hours "09" and mins "30" end the value with "093000"; the
									// result is only as well padded as the strings the dialog
									// supplies.
									selectdate = year + month + date + hours
											+ mins + "00";
									type_left.setText(day + hours + "时" + mins
											+ "分");
									if (address != null) {
										pay.setClickable(true);
										pay.setBackgroundResource(R.color.purple);
									}
								}
							}, currentYear, currentMonth + 1, currentDate + 2, 0, width,height, "选择预约时间",
							todayOfWeek, true);
					Window window = dateDialog.getWindow();
					window.setGravity(Gravity.BOTTOM);
					window.setWindowAnimations(R.style.dialogstyle);
					dateDialog.setCancelable(true);
					dateDialog.show();
				}else{
					DateDialog dateDialog = new DateDialog(
							PlaceOrderView.this,
							new PriorityListener() {

								@Override
								public void refreshPriorityUI(String date,
										String month, String year, String day,
										String hours, String mins) {
									selectdate = year + month + date + hours
											+ mins + "00";
									type_left.setText(day + hours + "时" + mins
											+ "分");
									if (address != null) {
										pay.setClickable(true);
										pay.setBackgroundResource(R.color.purple);
									}
								}
							}, currentYear, currentMonth + 1, currentDate + 1, 0, width,height, "选择预约时间",
							todayOfWeek, false);
					Window window = dateDialog.getWindow();
					window.setGravity(Gravity.BOTTOM);
					window.setWindowAnimations(R.style.dialogstyle);
					dateDialog.setCancelable(true);
					dateDialog.show();
				}
			}
		});

		RelativeLayout address_rel = (RelativeLayout) findViewById(R.id.address_rel);
		address_rel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The address is cleared before leaving, so if the picker returns nothing usable,
				// onActivityResult falls back to the cached default or disables pay.
				address = null;
				Intent intent;
				// With no saved addresses the map picker opens; otherwise the saved-address list
				// opens with mark 1.
				if (addressBeans == null||addressBeans.size()==0) {
					intent = new Intent(PlaceOrderView.this, MapView.class);

				} else {
					intent = new Intent(PlaceOrderView.this,
							CommonAddressView.class);
					intent.putExtra("mark", 1);
				}
				PlaceOrderView.this.startActivityForResult(intent,
						PlaceOrderView.REQUSET);
			}
		});

		pay = (TextView) findViewById(R.id.pay);
		pay.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				userBean=application.getUserBean();
				if (userBean != null) {
					// A phone equal to the literal text "null" counts as not logged in, as do null
					// and empty.
					if (userBean.getPhone() != null
							&& !"".equals(userBean.getPhone())
							&& !"null".equals(userBean.getPhone())) {
						AlertDialog confirmDialog = new AlertDialog.Builder(
								PlaceOrderView.this).create();
						confirmDialog.setTitle("温馨提示");
						confirmDialog.setMessage("主人，确定要预约吗？");
						confirmDialog.setButton("确定", listener);
						confirmDialog.setButton2("取消", listener);
						confirmDialog.show();
					} else {
						Toast.makeText(PlaceOrderView.this, "请先登录后再下单",
								Toast.LENGTH_LONG).show();
						Intent intent = new Intent(PlaceOrderView.this,
								RegisterView.class);
						PlaceOrderView.this.startActivityForResult(intent,
								PlaceOrderView.LOGIN);
					}
				} else {
					Toast.makeText(PlaceOrderView.this, "请先登录后再下单",
							Toast.LENGTH_LONG).show();
					Intent intent = new Intent(PlaceOrderView.this,
							RegisterView.class);
					PlaceOrderView.this.startActivityForResult(intent,
							PlaceOrderView.LOGIN);
				}
			}
		});
		// setOnClickListener makes a view clickable, so this call has to come after it to keep pay
		// disabled until time and address are both chosen.
		pay.setClickable(false);

		queryService("01");
		
		// Cached addresses are used directly; only an empty or missing cache triggers a server
		// query, whose reply sets the default address asynchronously.
		addressBeans = application.getAddressBeans();
		if(addressBeans==null||addressBeans.size()==0){
			queryAddress();
		}else{
			for(int i=0;i<addressBeans.size();i++){
				// The return leaves onCreate at the first default entry; nothing follows the loop,
				// so no setup is skipped.
				if(addressBeans.get(i).getIf_default()==1){
					address = addressBeans.get(i).getAddress()
							+ addressBeans.get(i).getAddress_detail();
					addressId = addressBeans.get(i).getId();
					address_left.setText(address);
					return;
				}
			}
		}
		
	}

	/**
	 * Sets up Baidu Mobile Statistics with the app key from Constants, sending logs at app start
	 * with no delay and with debug output on.
	 */
	private void initCount() {
		StatService.setAppKey(Constants.COUNT_APP_KEY);
		StatService.setOn(this, 1);
		StatService.setLogSenderDelayed(0);
		StatService.setSendLogStrategy(this,
				SendStrategyEnum.APP_START, 0);
		StatService.setDebugOn(true);
	}

	/**
	 * Only the positive button acts: it places the order with whatever selectdate holds at that
	 * moment.
	 */
	DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case AlertDialog.BUTTON_POSITIVE:
				placeOrder(selectdate);
				break;
			case AlertDialog.BUTTON_NEGATIVE:
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Receives every HTTP reply for this screen; the mark identifies which request the JSON
	 * answers.
	 */
	private Handler mhandler = new HttpHandler(PlaceOrderView.this) {
		@Override
		protected void succeed(JSONObject jObject, int mark) {
			super.succeed(jObject, mark);
			switch (mark) {
			case GETSERVER:
				// The list is refilled in place, so the reference handed to the application on the
				// previous load sees the new contents too.
				if (serviceBeans != null) {
					serviceBeans.clear();
				} else {
					serviceBeans = new ArrayList<ServiceBean>();
				}
				try {
					JSONArray itemList = jObject.getJSONArray("items");
					for (int i = 0; i < itemList.length(); i++) {
						ServiceBean serviceBean = new ServiceBean();
						JSONObject jsonObject = (JSONObject) itemList.opt(i);
						serviceBean.setId(jsonObject.getInt("id"));

						serviceBean.setName(jsonObject.getString("name"));
						serviceBean.setPrice(jsonObject.getInt("price"));
						serviceBean.setUnit(jsonObject.getString("unit"));
						serviceBean.setItem_code(jsonObject
								.getString("item_code"));
						serviceBean.setSort_no(jsonObject.getInt("sort_no"));
						serviceBeans.add(serviceBean);
					}
					// Items are ordered by sort_no ascending, so placeOrder's get(0) takes the
					// item with the lowest sort_no.
					Collections.sort(serviceBeans, new SortComparator());
					application.setServiceBeans(serviceBeans);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;

			case PLACEORDER:

				// A successful order does not finish the screen directly; it first makes the
				// ordered address the default, and the ALTER_ADDRESS reply finishes.
				alterAddress();

				break;

			case GET_ADDRESS:
				try {
					JSONArray jsonArray = jObject.getJSONArray("addresses");
					addressBeans = new ArrayList<AddressBean>();
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObject = (JSONObject) jsonArray.get(i);
						int id = jsonObject.getInt("id");
						String position = jsonObject.getString("position");
						String province = jsonObject.getString("province");
						String city = jsonObject.getString("city");
						String address = jsonObject.getString("address");
						String address_detail = jsonObject
								.getString("address_detail");
						int if_default = jsonObject.getInt("if_default");
						if (if_default == 1) {
							// The local variable address shadows the field, hence the qualified
							// reference; if several entries have if_default 1, the last one is
							// kept.
							PlaceOrderView.this.address = address
									+ address_detail;
							addressId = id;
							address_left.setText(PlaceOrderView.this.address);
						}
						AddressBean addressBean = new AddressBean(id, position,
								province, city, address, address_detail,
								if_default);
						addressBeans.add(addressBean);
					}
					application.setAddressBeans(addressBeans);
				} catch (Exception e) {
					e.printStackTrace();
				}

				break;

			case ALTER_ADDRESS:
				// Updates the cached flags locally so that only the id just sent to the server
				// stays marked as default, mirroring the server change without refetching.
				List<AddressBean> addressBeans = application.getAddressBeans();
				if (addressBeans != null) {
					for (int i = 0; i < addressBeans.size(); i++) {
						if (addressBeans.get(i).getId() == addressId) {
							addressBeans.get(i).setIf_default(1);
						} else {
							addressBeans.get(i).setIf_default(0);
						}
					}
				}

				application.setAddressBeans(addressBeans);
				// finish only schedules the close, so the notifications below still run;
				// handleMessage is called directly, so both handlers act right away on this thread
				// instead of through a message queue.
				PlaceOrderView.this.finish();
				mHandler = application
						.getMainHandler();
				if (mHandler != null) {
					Message msg = new Message();
					msg.what = 9;
					mHandler.handleMessage(msg);
				}

				OrderFragment.MyOrderHandler oHandler = application
						.getOrderHandler();
				if (oHandler != null) {
					Message msg = new Message();
					msg.what = 0;
					oHandler.handleMessage(msg);
				}
				break;
			default:
				break;
			}

		}

	};

	private void alterAddress() {
		// The user id comes from SplashyView.uuid, and the body is null because the path alone
		// names the new default.
		String urlString = "https://api.ordering-service.example/app/users/"
				+ SplashyView.uuid + "/addresses/" + addressId + "/default";
		HttpConnectionUtils httpConnectionUtils = new HttpConnectionUtils(
				mhandler, ALTER_ADDRESS);
		httpConnectionUtils.put(urlString, null,
				appPrefs.getString(TOKEN, null));
	}

	private void queryAddress() {
		String url = "https://api.ordering-service.example/app/users/" + SplashyView.uuid
				+ "/addresses";
		HttpConnectionUtils httpConnectionUtils = new HttpConnectionUtils(
				mhandler, GET_ADDRESS);
		httpConnectionUtils.get(url, appPrefs.getString(TOKEN, null));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result code, not the request code, chooses the branch, so only a returning activity
		// that sets REQUSET or LOGIN as its result reaches the first two cases.
		switch (resultCode) {
		case REQUSET:
			Bundle b = data.getExtras();
			address = b.getString("address");
			addressId = b.getInt("id");
			address_left.setText(address);
			if (selectdate != null) {
				pay.setClickable(true);
				pay.setBackgroundResource(R.color.purple);
			}
			break;

		// Goes straight to posting the order without the confirmation dialog, using the current
		// selectdate, which may still be null.
		case LOGIN:
			placeOrder(selectdate);
			break;
		default:
			// Any other result rebuilds the choice from the cached addresses, taking the first
			// default entry, and disables pay when none is found.
			addressBeans = application.getAddressBeans();
			address = null;
			if (addressBeans == null || addressBeans.size() <= 0) {
				address = null;
			} else {
				for (int i = 0; i < addressBeans.size(); i++) {
					if (addressBeans.get(i).getIf_default() == 1) {
						address = addressBeans.get(i).getAddress()
								+ addressBeans.get(i).getAddress_detail();
						addressId = addressBeans.get(i).getId();
						address_left.setText(address);
						break;
					}
				}
				// Pay is enabled here whenever a time exists, even if no cached entry is marked
				// default; the check below then undoes that when address is still null.
				if (selectdate != null) {
					pay.setClickable(true);
					pay.setBackgroundResource(R.color.purple);
				}
			}
			if (address == null) {
				address_left.setText("请选择服务地址");
				pay.setClickable(false);
				pay.setBackgroundResource(R.color.two);
			}
			break;
		}
	}

	/**
	 * Compares by subtracting sort_no values, giving ascending order.
	 */
	public class SortComparator implements Comparator<ServiceBean> {

		@Override
		public int compare(ServiceBean lhs, ServiceBean rhs) {
			return lhs.getSort_no() - rhs.getSort_no();
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		case android.R.id.home:
			this.finish();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void queryService(String item) {
		List<CurrentSupportsBean> currentSupportsBeans = application
				.getCurrentSupportsBeans();
		// Only the first supported region's code is used as the region parameter.
		CurrentSupportsBean currentSupportsBean = currentSupportsBeans.get(0);
		String urlString = "https://api.ordering-service.example/services/" + item
				+ "/items?region=" + currentSupportsBean.getCode();
		HttpConnectionUtils httpConnectionUtils = new HttpConnectionUtils(
				mhandler, GETSERVER);
		httpConnectionUtils.get(urlString, appPrefs.getString(TOKEN, null));
	}

	private void placeOrder(String date) {
		HttpEntity stringEntity = null;
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("service_id", servicesBean.getId());
			jsonObject.put("service_code", servicesBean.getCode());
			jsonObject.put("reserve_time", date);
			jsonObject.put("address", address);
			JSONArray jsonArray = new JSONArray();
			JSONObject itemObject = new JSONObject();
			// The order always holds exactly one unit of the first loaded item; an empty item list
			// throws here, and the catch below returns without posting.
			itemObject.put("item_id", serviceBeans.get(0).getId());
			itemObject.put("item_code", serviceBeans.get(0).getItem_code());
			itemObject.put("unit_number", 1);
			jsonArray.put(itemObject);
			jsonObject.put("items", jsonArray);
			// The body is encoded as UTF-8 so that address text outside ASCII reaches the server
			// intact.
			stringEntity = new StringEntity(jsonObject.toString(), "utf-8");
		} catch (Exception e) {
			e.printStackTrace();
			// 订单内容没能组成（如服务项目尚未加载）时不下单
			return;
		}
		String urlString = "https://api.ordering-service.example/app/orders";
		HttpConnectionUtils httpConnectionUtils = new HttpConnectionUtils(
				mhandler, PLACEORDER);
		// The POST runs asynchronously; its success arrives in mhandler under PLACEORDER.
		httpConnectionUtils.post(urlString, stringEntity,
				appPrefs.getString(TOKEN, null));
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// StatService.onResume and onPause are paired with the activity lifecycle so that page
		// time is measured between them.
		StatService.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
	
}
