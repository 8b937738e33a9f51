/*
 * Runs the booking screen for the service whose code is "08", from showing its banner to placing
 * an order. onCreate picks that service from the application's cached list and sizes its banner.
 * It wires a time picker, an address picker and a pay button, then starts fetching the service's
 * items and, if none are cached, the user's addresses. Every request goes through
 * HttpConnectionUtils, and mhandler routes each reply by its request constant. The pay button
 * works only once both selectdate and address are set. Confirming posts the order; on success the
 * chosen address is made default, the screen finishes and two outside handlers are notified.
 */
package com.alvano.mayi.view;

import android.app.AlertDialog;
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

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 管道疏通
 *
 */
public class ChannelView extends ActionBarActivity {
	/**
	 * These request numbers go to HttpConnectionUtils and come back as `number` in
	 * mhandler.succeed, which switches on them, so they must stay distinct (5, 6, 7 and 8).
	 */
	private final int GETSERVER = 5;
	private final int PLACEORDER = 6;
	private final int ALTER_ADDRESS = 8;
	/**
	 * Name of the SharedPreferences file whose TOKEN entry is sent with every request.
	 */
	private final String ANT_NAME = "ant";
	private final String TOKEN = "token";

	private AntApplication application;
	/**
	 * Set in onCreate. It stays null when no cached service has code "08"; placeOrder's catch then
	 * returns without posting.
	 */
	private ServicesBean servicesBean;
	private TextView address_left;
	private TextView type_left;
	private TextView pay;
	private UserBean userBean;
	/**
	 * The pay button is enabled only when this and selectdate are both non-null; whichever is set
	 * second enables it.
	 */
	private String address = null;
	private String selectdate = null;
	private SharedPreferences appPrefs = null;
	/**
	 * Filled from the GETSERVER reply and sorted by sort_no. placeOrder orders only the first
	 * element.
	 */
	private List<ServiceBean> serviceBeans = new ArrayList<ServiceBean>();
	private List<AddressBean> addressBeans;
	/**
	 * Used as the request code for the address screens, but onActivityResult compares it against
	 * the result code, so a chosen address is read only when the screen returns result 1.
	 */
	public static final int REQUSET = 1;
	private final int GET_ADDRESS = 7;
	/**
	 * Id of the address the order uses; after ordering, alterAddress makes this address the
	 * default.
	 */
	private int addressId;
	private MainActivity.MyMainHandler mHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.channel_view);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setNavigationIcon(R.mipmap.ic_menu_back);
		toolbar.setTitle("管道疏通");
		toolbar.setTitleTextColor(Color.parseColor("#ffffff"));
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		ImageLoader imageLoader = new ImageLoader(ChannelView.this);
		initCount();

		application = (AntApplication) getApplication();
		userBean = application.getUserBean();

		TextView price = (TextView) findViewById(R.id.price);

		List<ServicesBean> servicesBeans = application.getServicesBeans();
		for (int i = 0; i < servicesBeans.size(); i++) {
			// There is no break, so if several services share code "08" the last one wins.
			if (servicesBeans.get(i).getCode().equals("08")) {
				servicesBean = servicesBeans.get(i);
			}
		}
		RelativeLayout top_rel = (RelativeLayout) findViewById(R.id.top_rel);
		int displayWidth = ChannelView.this.getWindowManager()
				.getDefaultDisplay().getWidth();
		ImageView img = (ImageView) findViewById(R.id.img);
		ViewBean viewBean = ((AntApplication) getApplication()).getViewBean();
		if (null != viewBean) {
		
			// The cast to float avoids integer division: a 1080-wide display and a 720-wide image
			// give scale 1.5, so a height of 400 becomes 600.
			final float scale = (float)displayWidth/viewBean.getWidth();

			// The cast assumes top_rel sits inside a LinearLayout.
			LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) top_rel.getLayoutParams();
			linearParams.height = (int) (viewBean.getHeight() * scale);
			linearParams.width = displayWidth;
			top_rel.setLayoutParams(linearParams);
		}

		if (servicesBean != null) {
			price.setText(servicesBean.getTitle());

			imageLoader.DisplayImage(servicesBean.getSlide_image(), img,
					displayWidth);
			top_rel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ChannelView.this,
							IndexWebView.class);
					Bundle b = new Bundle();
					b.putString("title", servicesBean.getName());
					b.putString("url", servicesBean.getContent_url());
					intent.putExtras(b);
					startActivity(intent);
				}
			});
		}
		mHandler = application.getMainHandler();
		appPrefs = getSharedPreferences(ANT_NAME, MODE_PRIVATE);
		address_left = (TextView) findViewById(R.id.address_left);
		type_left = (TextView) findViewById(R.id.type_left);
		final RelativeLayout time_rel = (RelativeLayout) findViewById(R.id.time_rel);
		time_rel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 获取手机屏幕度量
				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				int width = dm.widthPixels;
				int height = dm.heightPixels;
				Calendar c = Calendar.getInstance();
				int currentYear = c.get(Calendar.YEAR);
				int currentMonth = c.get(Calendar.MONTH);
				int currentDate = c.get(Calendar.DATE);
				int todayOfWeek = c.get(Calendar.DAY_OF_WEEK);
				int hour = c.get(Calendar.HOUR_OF_DAY);
				// From 20:00 onward (hour > 19), the earliest bookable day is two days ahead and
				// the last flag is true; otherwise it is tomorrow. Calendar.MONTH is zero-based,
				// hence the +1.
				if (hour > 19) {
					DateDialog dateDialog = new DateDialog(
							ChannelView.this,
							new DateDialog.PriorityListener() {
								@Override
								public void refreshPriorityUI(String date,
										String month, String year,
										String weekDay, String oclock,
										String minute) {
									// Joins the picked fields with a trailing "00" for seconds;
									// placeOrder sends this string as reserve_time.
									selectdate = year + month + date + oclock
											+ minute + "00";
									type_left.setText(weekDay + oclock + "时"
											+ minute + "分");
									if (address != null) {
										pay.setClickable(true);
										pay.setBackgroundResource(R.color.purple);
									}
								}
							}, currentYear, currentMonth + 1, currentDate + 2, 0, width, height,
							"选择预约时间", todayOfWeek, true);
					Window window = dateDialog.getWindow();
					window.setGravity(Gravity.BOTTOM);
					window.setWindowAnimations(R.style.dialogstyle);
					dateDialog.setCancelable(true);
					dateDialog.show();
				} else {
					DateDialog dateDialog = new DateDialog(
							ChannelView.this,
							new DateDialog.PriorityListener() {
								@Override
								public void refreshPriorityUI(String date,
										String month, String year,
										String weekDay, String oclock,
										String minute) {
									selectdate = year + month + date + oclock
											+ minute + "00";
									type_left.setText(weekDay + oclock + "时"
											+ minute + "分");
									if (address != null) {
										pay.setClickable(true);
										pay.setBackgroundResource(R.color.purple);
									}
								}
							}, currentYear, currentMonth + 1, currentDate + 1, 0, width, height,
							"选择预约时间", todayOfWeek, false);
					Window window = dateDialog.getWindow();
					window.setGravity(Gravity.BOTTOM);
					window.setWindowAnimations(R.style.dialogstyle);
					dateDialog.setCancelable(true);
					dateDialog.show();
				}
			}
		});
		RelativeLayout address_rel = (RelativeLayout) findViewById(R.id.address_rel);
		address_rel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent;
				// With no cached addresses the user goes to the map screen to add one; otherwise
				// to the saved-address list, with mark 1.
				if (addressBeans == null || addressBeans.size() == 0) {
					intent = new Intent(ChannelView.this, MapView.class);
				} else {
					intent = new Intent(ChannelView.this,
							CommonAddressView.class);
					intent.putExtra("mark", 1);
				}
				startActivityForResult(intent, REQUSET);
			}
		});
		pay = (TextView) findViewById(R.id.pay);
		pay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Re-read on each click so that a login completed after onCreate is seen.
				userBean = application.getUserBean();
				if (userBean != null) {
					// A phone that is null, empty or the literal text "null" counts as not logged
					// in.
					if (userBean.getPhone() == null
							|| "".equals(userBean.getPhone())
							|| "null".equals(userBean.getPhone())) {
						Toast.makeText(ChannelView.this, "请先登录后再下单",
								Toast.LENGTH_LONG).show();
						Intent intent = new Intent(ChannelView.this,
								RegisterView.class);
						startActivity(intent);

					} else {
						AlertDialog confirmDialog = new AlertDialog.Builder(
								ChannelView.this).create();
						// 设置对话框标题
						confirmDialog.setTitle("温馨提示");
						// 设置对话框消息
						confirmDialog.setMessage("主人，确定要预约吗？");
						// 添加选择按钮并注册监听
						confirmDialog.setButton("确定", listener);
						// Both buttons share listener, which acts only on the positive button.
						confirmDialog.setButton2("取消", listener);
						// 显示对话框
						confirmDialog.show();
					}
				} else {
					Toast.makeText(ChannelView.this, "请先登录后再下单",
							Toast.LENGTH_LONG).show();
					Intent intent = new Intent(ChannelView.this, RegisterView.class);
					startActivity(intent);
				}
			}
		});
		// Disabled until both a time and an address are chosen.
		pay.setClickable(false);
		// queryService reads the first supported region, so getCurrentSupportsBeans() must not be
		// empty.
		queryService("08");

		// If addresses are cached, the first default one is shown, and return ends onCreate there.
		// If none is default, address stays null.
		addressBeans = application.getAddressBeans();
		if(addressBeans==null || addressBeans.size() == 0){
			queryAddress();
		}else{
			for(int i=0;i<addressBeans.size();i++){
				if (addressBeans.get(i).getIf_default() == 1) {
					address = (addressBeans.get(i).getAddress()
							+ addressBeans.get(i).getAddress_detail());
					addressId = addressBeans.get(i).getId();
					address_left.setText(address);
					return;
				}
			}
		}

	}

	/**
	 * 初始化统计
	 */
	private void initCount() {
		// Sets up Baidu StatService: app key, logs sent at app start with no delay, debug output
		// on.
		StatService.setAppKey(Constants.COUNT_APP_KEY);
		StatService.setOn(this, 1);
		StatService.setLogSenderDelayed(0);
		StatService.setSendLogStrategy(this, SendStrategyEnum.APP_START, 0);
		StatService.setDebugOn(true);
	}

	/**
	 * 查询用户的地址列表
	 */
	private void queryAddress() {
		// The reply is handled under GET_ADDRESS in mhandler.
		String url = "https://api.service.example/app/users/" + SplashyView.uuid
				+ "/addresses";
		HttpConnectionUtils httpConnectionUtils = new HttpConnectionUtils(
				mhandler, GET_ADDRESS);
		httpConnectionUtils.get(url, appPrefs.getString(TOKEN, null));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result REQUSET carries "address" and "id" extras, and data must not be null. Any other
		// result, including a cancel, falls back to the application's cached addresses.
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

		default:
			addressBeans = application.getAddressBeans();

			if (addressBeans != null && addressBeans.size() > 0) {
				for (int i = 0; i < addressBeans.size(); i++) {
					if (addressBeans.get(i).getIf_default() == 1) {
						address = (addressBeans.get(i).getAddress() + addressBeans
								.get(i).getAddress_detail());
						addressId = addressBeans.get(i).getId();
						address_left.setText(address);
						break;
					}
					// This clears address for each non-default entry; the break after a default
					// entry skips it. With entries [0, 1], the second sets the address and breaks.
					// With [0, 0], address ends null, and the check below disables pay even if the
					// step just above enabled it.
					address = null;
				}
				if (selectdate != null) {
					pay.setClickable(true);
					pay.setBackgroundResource(R.color.purple);
				}
			} else {
				address = null;
			}
			if (address == null) {
				address_left.setText("请选择服务地址");
				pay.setClickable(false);
				pay.setBackgroundResource(R.color.two);
			}
			break;
		}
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

		// finish() has already run for the home button; the call still passes to the superclass.
		return super.onOptionsItemSelected(item);
	}
	
	DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:// "确定"按钮下单
				// selectdate is read when the user confirms, so a time changed after opening the
				// dialog is used.
				placeOrder(selectdate);
				break;
			case DialogInterface.BUTTON_NEGATIVE:// "取消"第二个按钮取消对话框
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 根据code获取服务项目列表
	 * 
	 * @param code
	 */
	private void queryService(String code) {
		// The region code comes from the first supported region only.
		CurrentSupportsBean currentSupportsBean = application
				.getCurrentSupportsBeans().get(0);
		String urlString = "https://api.service.example/services/" + code
				+ "/items?region=" + currentSupportsBean.getCode();
		HttpConnectionUtils httpConnectionUtils = new HttpConnectionUtils(
				mhandler, GETSERVER);
		httpConnectionUtils.get(urlString, appPrefs.getString(TOKEN, null));
	}

	/**
	 * 我要预约，下单
	 */
	private void placeOrder(String date) {
		JSONObject jsonObject;
		JSONArray jsonArray;
		JSONObject itemObject;
		StringEntity stringEntity = null;
		try {
			jsonObject = new JSONObject();
			// The body holds the service id and code, the reserve time, the address text and a
			// single item with unit_number 1.
			jsonObject.put("service_id", servicesBean.getId());
			jsonObject.put("service_code", servicesBean.getCode());
			jsonObject.put("reserve_time", date);
			jsonObject.put("address", address);
			jsonArray = new JSONArray();
			itemObject = new JSONObject();
			itemObject.put("item_id", serviceBeans.get(0).getId());
			itemObject.put("item_code", serviceBeans.get(0).getItem_code());
			itemObject.put("unit_number", 1);
			jsonArray.put(itemObject);
			jsonObject.put("items", jsonArray);
			stringEntity = new StringEntity(jsonObject.toString(), "utf-8");
		} catch (Exception e) {
			e.printStackTrace();
			// 订单内容没能组成（如服务项目尚未加载）时不下单
			return;
		}
		// On success, mhandler's PLACEORDER branch calls alterAddress.
		String urlString = "https://api.service.example/app/orders";
		HttpConnectionUtils httpConnectionUtils = new HttpConnectionUtils(
				mhandler, PLACEORDER);
		httpConnectionUtils.post(urlString, stringEntity,
				appPrefs.getString(TOKEN, null));
	}

	/**
	 * Created as the activity is built, before onCreate, and shared by every request on this
	 * screen; succeed dispatches on the request number.
	 */
	Handler mhandler = new HttpHandler(ChannelView.this) {
		@Override
		protected void succeed(JSONObject jObject, int number) {
			super.succeed(jObject, number);
			switch (number) {
			case PLACEORDER:
				alterAddress();
				break;
			case GETSERVER:
				// The existing list is reused, so a second GETSERVER reply replaces the items
				// rather than adding to them.
				if (serviceBeans != null) {
					serviceBeans.clear();
				} else {
					serviceBeans = new ArrayList<ServiceBean>();
				}
				try {
					// A missing key throws JSONException, leaving the items parsed so far in
					// serviceBeans, unsorted and not handed to the application.
					JSONArray itemList = jObject.getJSONArray("items");
					for (int i = 0; i < itemList.length(); i++) {
						ServiceBean serviceBean = new ServiceBean();
						JSONObject jsonObject = (JSONObject) itemList.opt(i);
						serviceBean.setId(jsonObject.getInt("id"));
						serviceBean.setName(jsonObject.getString("name"));
						serviceBean.setPrice(jsonObject.getInt("price"));
						serviceBean.setUnit(jsonObject.getString("unit"));
						serviceBean
								.setItem_code(jsonObject.getString("item_code"));
						serviceBean.setSort_no(jsonObject.getInt("sort_no"));
						serviceBeans.add(serviceBean);
					}
					Collections.sort(serviceBeans, new SortComparator());
					application.setServiceBeans(serviceBeans);

				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case GET_ADDRESS:
				try {
					JSONArray jsonArray = jObject.getJSONArray("addresses");
					// Replaces the local list. Each default entry updates the shown address, so if
					// several are marked default, the last one wins.
					addressBeans = new ArrayList<AddressBean>();
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObject = (JSONObject) jsonArray.get(i);
						int id = jsonObject.getInt("id");
						String position = jsonObject.getString("position");
						String province = jsonObject.getString("province");
						String city = jsonObject.getString("city");
						String address = jsonObject.getString("address");
						String addressDetail = jsonObject
								.getString("address_detail");
						int if_default = jsonObject.getInt("if_default");
						if (if_default == 1) {
							ChannelView.this.address = address + addressDetail;
							ChannelView.this.addressId = id;
							address_left.setText(ChannelView.this.address);
						}
						AddressBean addressBean = new AddressBean(id, position,
								province, city, address, addressDetail,
								if_default);
						addressBeans.add(addressBean);
					}
					// Cached so later screens and onActivityResult can read addresses without a
					// request.
					application.setAddressBeans(addressBeans);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case ALTER_ADDRESS:
				// Mirrors the server's new default locally: only the entry matching addressId gets
				// if_default 1, all others 0.
				List<AddressBean> list = application.getAddressBeans();
				if(list!=null){
					for(int i=0;i<list.size();i++){
						if(list.get(i).getId()==addressId){
							list.get(i).setIf_default(1);
						}else{
							list.get(i).setIf_default(0);
						}
					}
					application.setAddressBeans(list);
				}
				// The activity finishes before the notifications below. handleMessage is called
				// directly, so each outside handler runs its code at once on this thread.
				finish();
				mHandler = application.getMainHandler();
				if (mHandler != null) {
					Message msg = new Message();
					msg.what = 9;
					mHandler.handleMessage(msg);
				}
				OrderFragment.MyOrderHandler oHandler = application.getOrderHandler();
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

	/**
	 * 排序comparator
	 */
	public class SortComparator implements Comparator<ServiceBean> {
		@Override
		public int compare(ServiceBean lhs, ServiceBean rhs) {
			// Sorts by sort_no ascending: values 3 and 1 give a positive result, so 1 comes first.
			return lhs.getSort_no() - rhs.getSort_no();
		}
	}
	
	/**
	 * 更新地址状态
	 * 
	 * 调用该接口意味着该地址将成为默认地址，而之前设置为默认的地址将被取消默认
	 */
	private void alterAddress() {
		// A PUT with no body, authenticated with the stored token; the reply goes to
		// ALTER_ADDRESS.
		String urlString = "https://api.service.example/app/users/"
				+ SplashyView.uuid + "/addresses/" + addressId + "/default";
		HttpConnectionUtils httpConnectionUtils = new HttpConnectionUtils(
				mhandler, ALTER_ADDRESS);
		httpConnectionUtils
				.put(urlString, null, appPrefs.getString(TOKEN, null));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with onPause so StatService can track when this page is visible.
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
}
