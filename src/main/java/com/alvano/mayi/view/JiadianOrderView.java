/*
 * Shows an order screen for the service whose code is "02", where the user picks up to three item
 * counts, an appointment time and a service address, then places the order. onCreate wires the
 * views, reads cached services, addresses and user from AntApplication, and starts the item query
 * (and, if no addresses are cached, an address query). Every network reply comes back through
 * mhandler.succeed, keyed by the request number. The pay button stays disabled until an address, a
 * time and at least one nonzero count are all set. Placing an order then marks the chosen address
 * as default before the screen closes.
 */
package com.alvano.mayi.view;

import android.annotation.SuppressLint;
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
import com.alvano.mayi.tools.Tools;
import com.alvano.mayi.tools.imgcache.ImageLoader;
import com.alvano.mayi.ui.DateDialog;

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

/**
 * Implements OnClickListener so the three plus and three sign (minus) buttons share one onClick,
 * which also recomputes the pay button state and the total.
 */
public class JiadianOrderView extends ActionBarActivity implements
		OnClickListener {
	private TextView address_left, type_left, number1, number2, number3, money,
			pay, price_money, cabinet_price_money, central_price_money,
			conditioning_name, cabinet_name, central_name, conditioner_unit,
			cabinet_unit, central_air_conditioner_unit;
	private ImageView sign1, sign2, sign3;
	private ServicesBean servicesBean;
	private AntApplication application;
	private UserBean userBean;
	/**
	 * num1..num3 are the unit counts for the first, second and third sorted service items, kept
	 * between 0 and 9 by onClick.
	 */
	int num1 = 0;
	int num2 = 0;
	int num3 = 0;
	/**
	 * Used both as the request code when opening an address picker and as the result code
	 * onActivityResult checks for a picked address.
	 */
	public static final int REQUSET = 1;
	/**
	 * Request numbers handed to HttpConnectionUtils; each reply arrives at mhandler.succeed with
	 * the same number, which selects how it is parsed.
	 */
	private final int GETTOKEN = 4;
	private final int GETSERVER = 5;
	private final int PLACEORDER = 6;
	private final String ANT_NAME = "ant";
	private final String TOKEN = "token";
	private MainActivity.MyMainHandler mHandler;
	/**
	 * address and selectdate stay null until chosen, and the pay-button checks treat null as "not
	 * yet chosen".
	 */
	private String address = null;
	private String selectdate = null;
	private SharedPreferences appPrefs = null;
	private List<AddressBean> addressBeans;
	/**
	 * Filled by the GETSERVER reply and sorted by sort_no, so index 0, 1 and 2 line up with the
	 * first, second and third count rows.
	 */
	private List<ServiceBean> serviceBeans = new ArrayList<ServiceBean>();
	private final int ALTER_ADDRESS = 8;
	private final int GET_ADDRESS = 7;
	private int addressId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.jiadian_order_view);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setNavigationIcon(R.mipmap.ic_menu_back);
		toolbar.setTitle(R.string.air_conditioner);
		toolbar.setTitleTextColor(Color.parseColor("#ffffff"));
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
			actionBar.setDisplayHomeAsUpEnabled(true);
		final ImageLoader imageLoader = new ImageLoader(this);
		initCount();
		application = (AntApplication) getApplication();
		userBean = application.getUserBean();
		TextView price = (TextView) findViewById(R.id.price);
		List<ServicesBean> servicesBeans = application.getServicesBeans();
		// Scans every cached service and keeps the last one with code "02"; if none matches,
		// servicesBean stays null and the title, banner and banner click are skipped.
		for (int i = 0; i < servicesBeans.size(); i++) {
			if (servicesBeans.get(i).getCode().equals("02")) {
				servicesBean = servicesBeans.get(i);
			}
		}
		RelativeLayout top_rel = (RelativeLayout) findViewById(R.id.top_rel);
		int displayWidth = getWindowManager().getDefaultDisplay().getWidth();
		ImageView img = (ImageView) findViewById(R.id.img);
		ViewBean viewBean = application.getViewBean();
		// Scales the banner to full screen width while keeping the ViewBean aspect ratio, e.g.
		// 750x300 on a 1080-pixel-wide display gives scale 1.44 and height 432.
		if(viewBean!=null){
			float scale = ((float) displayWidth)/viewBean.getWidth();
			LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) top_rel.getLayoutParams();
			linearParams.height = (int) (viewBean.getHeight() * scale);
			linearParams.width = displayWidth;
			top_rel.setLayoutParams(linearParams);
		}
		if (servicesBean != null) {
			price.setText(servicesBean.getTitle());
			imageLoader.DisplayImage(servicesBean.getSlide_image(), img,displayWidth);
			top_rel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(JiadianOrderView.this,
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
		money = (TextView) findViewById(R.id.money);
		ImageView plus1 = (ImageView) findViewById(R.id.plus1);
		ImageView plus2 = (ImageView) findViewById(R.id.plus2);
		ImageView plus3 = (ImageView) findViewById(R.id.plus3);
		sign1 = (ImageView) findViewById(R.id.sign1);
		sign2 = (ImageView) findViewById(R.id.sign2);
		sign3 = (ImageView) findViewById(R.id.sign3);
		plus1.setOnClickListener(this);
		plus2.setOnClickListener(this);
		plus3.setOnClickListener(this);
		sign1.setOnClickListener(this);
		sign2.setOnClickListener(this);
		sign3.setOnClickListener(this);
		number1 = (TextView) findViewById(R.id.number1);
		number2 = (TextView) findViewById(R.id.number2);
		number3 = (TextView) findViewById(R.id.number3);
		address_left = (TextView) findViewById(R.id.address_left);
		type_left = (TextView) findViewById(R.id.type_left);
		price_money = (TextView) findViewById(R.id.price_money);
		cabinet_price_money = (TextView) findViewById(R.id.cabinet_price_money);
		central_price_money = (TextView) findViewById(R.id.central_price_money);
		conditioning_name = (TextView) findViewById(R.id.conditioning_name);
		cabinet_name = (TextView) findViewById(R.id.cabinet_name);
		central_name = (TextView) findViewById(R.id.central_name);
		conditioner_unit = (TextView) findViewById(R.id.conditioner_unit);
		cabinet_unit = (TextView) findViewById(R.id.cabinet_unit);
		central_air_conditioner_unit = (TextView) findViewById(R.id.central_air_conditioner_unit);
		RelativeLayout time_rel = (RelativeLayout) findViewById(R.id.time_rel);
		time_rel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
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
				// From 20:00 on (hour > 19) the dialog starts two days ahead and gets true as its
				// last flag; otherwise it starts tomorrow with false. Both branches handle the
				// picked time the same way.
				if (hour > 19) {
					DateDialog dateDialog = new DateDialog(
							JiadianOrderView.this,
							new DateDialog.PriorityListener() {
								@Override
								public void refreshPriorityUI(String date,
										String month, String year, String day,
										String hours, String mins) {
									// Joins year, month, date, hours, minutes and "00" into one
									// string, which placeOrder later sends unchanged as
									// reserve_time.
									selectdate = year + month
											+ date + hours + mins + "00";
									type_left.setText(
											day + hours + "时" + mins + "分");

									// Picking a time only enables paying; it never disables it,
									// because a time is always set once this runs.
									if (address != null
											&& (num1 != 0 || num2 != 0 || num3 != 0)) {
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
							JiadianOrderView.this,
							new DateDialog.PriorityListener() {
								@Override
								public void refreshPriorityUI(String date,
										String month, String year, String day,
										String hours, String mins) {
									selectdate = year + month
											+ date + hours + mins + "00";
									type_left.setText(
											day + hours + "时" + mins + "分");

									if (address != null
											&& (num1 != 0 || num2 != 0 || num3 != 0)) {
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
		address_rel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent;
				// With no cached addresses the user goes to the map to add one; otherwise to the
				// address list with mark 1. Both results come back through onActivityResult.
				if (addressBeans == null || addressBeans.size() == 0) {
					intent = new Intent(JiadianOrderView.this, MapView.class);
				} else {
					intent = new Intent(JiadianOrderView.this,
							CommonAddressView.class);
					intent.putExtra("mark", 1);
				}
				startActivityForResult(intent, REQUSET);
			}
		});

		pay = (TextView) findViewById(R.id.pay);
		pay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Re-reads the user on every tap, since logging in happens on another screen and
				// may change the application's user after this screen was built.
				userBean = application.getUserBean();
				if (userBean != null) {
					// A null, empty or literal "null" phone counts as not logged in, so the user
					// is sent to RegisterView instead of the confirm dialog.
					if (userBean.getPhone() == null
							|| "".equals(userBean.getPhone())
							|| "null".equals(userBean.getPhone())) {
						Toast.makeText(JiadianOrderView.this, "请先登录后再下单",
								Toast.LENGTH_LONG).show();
						Intent intent = new Intent(JiadianOrderView.this,
								RegisterView.class);
						startActivity(intent);
					} else {
						AlertDialog confirmDialog = new AlertDialog.Builder(
								JiadianOrderView.this).create();
						confirmDialog.setTitle("温馨提示");
						confirmDialog.setMessage("主人，确定要预约吗？");
						// Both buttons share listener; only the positive button goes on to
						// placeOrder.
						confirmDialog.setButton("确定", listener);
						confirmDialog.setButton2("取消", listener);
						confirmDialog.show();
					}
				} else {
					Toast.makeText(JiadianOrderView.this, "请先登录后再下单",
							Toast.LENGTH_LONG).show();
					Intent intent = new Intent(JiadianOrderView.this,
							RegisterView.class);
					startActivity(intent);
				}
			}
		});
		// Starts disabled; onClick, the date dialog callback and onActivityResult are the only
		// places that re-enable it.
		pay.setClickable(false);
		queryService("02");

		// Cached addresses are used directly, taking the first entry with if_default 1; with none
		// cached, the GET_ADDRESS reply fills address later.
		addressBeans = application.getAddressBeans();
		if (addressBeans == null || addressBeans.size() == 0) {
			queryAddress();
		} else {
			for (int i = 0; i < addressBeans.size(); i++) {
				if(addressBeans.get(i).getIf_default()==1){
					address = addressBeans.get(i).getAddress() + addressBeans.get(i).getAddress_detail();
					addressId = addressBeans.get(i).getId();
					address_left.setText(address);
					break;
				}
			}
		}
	}
	
	/**
	 * Configures the statistics service: app key from Constants, logs sent at app start with no
	 * delay, debug output on.
	 */
	private void initCount(){
		StatService.setAppKey(Constants.COUNT_APP_KEY);
		StatService.setOn(this, 1);
		StatService.setLogSenderDelayed(0);
		StatService.setSendLogStrategy(this, SendStrategyEnum.APP_START, 0);
		StatService.setDebugOn(true);
	}
	
	/**
	 * Sends a PUT with no body to make addressId the user's default address; the reply is handled
	 * under ALTER_ADDRESS, which closes the screen.
	 */
	private void alterAddress(){
		String urlString = "https://api.homecare.example/app/users/"+SplashyView.uuid+"/addresses/"+addressId+"/default";		
		new HttpConnectionUtils(mhandler, ALTER_ADDRESS).put(urlString, null, appPrefs.getString(TOKEN, null));		
	}
	
	/**
	 * Fetches the user's addresses; the GET_ADDRESS branch parses them, caches them in the
	 * application and shows the default one.
	 */
	private void queryAddress() {
		String url = "https://api.homecare.example/app/users/" + SplashyView.uuid + "/addresses";
		new HttpConnectionUtils(mhandler, GET_ADDRESS).get(url, appPrefs.getString(TOKEN, null));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Branches on the result code, not the request code: result 1 carries the picked address
		// and id in the extras, and any other result reloads the default from the application's
		// cached addresses.
		switch (resultCode) {
		case REQUSET:
			// Assumes data is non-null whenever the result code is 1.
			Bundle b = data.getExtras();
			address = b.getString("address");
			addressId = b.getInt("id");
			address_left.setText(address);
			if (selectdate !=null && (num1 != 0 || num2 != 0 || num3 != 0)) {
				pay.setClickable(true);
				pay.setBackgroundResource(R.color.purple);
			}
			break;
		default:
			addressBeans = application.getAddressBeans();
			if (addressBeans != null && addressBeans.size() > 0) {
				// Stops at the first default entry; each non-default entry passed before it resets
				// address to null, so address is non-null after the loop only if a default was
				// found.
				for (int i = 0; i < addressBeans.size(); i++) {
					if(addressBeans.get(i).getIf_default()==1){
						address = addressBeans.get(i).getAddress() + addressBeans.get(i).getAddress_detail();
						addressId = addressBeans.get(i).getId();
						address_left.setText(address);
						break;
					}
					address = null;
				}
				if (selectdate != null && (num1 != 0 || num2 != 0 || num3 != 0)) {
					pay.setClickable(true);
					pay.setBackgroundResource(R.color.purple);
				}
			} else {
				address = null;
			}
			// Without an address the label goes back to the prompt and the pay button is disabled
			// and grey again.
			if (address == null) {
				address_left.setText("请选择服务地址");
				pay.setClickable(false);
				pay.setBackgroundResource(R.color.two);
			}
			break;
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sign1:
			// Decrementing from 0 gives -1, which is undone at once, so the count never goes below
			// 0 and the label is left as is.
			if (--num1 < 0)
				num1++;
			else {
				number1.setText(String.valueOf(num1));
			}
			if (num1 == 0) {
				sign1.setImageResource(R.mipmap.sign_nor);
			}
			break;
		case R.id.plus1:
			// Increments only while the count is at most 8, so the largest count is 9; e.g.
			// pressing plus at 9 changes nothing.
			if (num1 <= 8) {
				if (++num1 < 0)
					num1--;
				else {
					number1.setText(String.valueOf(num1));
				}
				if (num1 != 0) {
					sign1.setImageResource(R.mipmap.sign_pre);
				}
			}
			break;
		case R.id.sign2:
			if (--num2 < 0)
				num2++;
			else {
				number2.setText(String.valueOf(num2));
			}
			if (num2 == 0) {
				sign2.setImageResource(R.mipmap.sign_nor);
			}
			break;
		case R.id.plus2:
			if (num2 <= 8) {
				if (++num2 < 0)
					num2--;
				else {
					number2.setText(String.valueOf(num2));
				}
				if (num2 != 0) {
					sign2.setImageResource(R.mipmap.sign_pre);
				}
			}
			break;
		case R.id.sign3:
			if (--num3 < 0)
				num3++;
			else {
				number3.setText(String.valueOf(num3));
			}
			if (num3 == 0) {
				sign3.setImageResource(R.mipmap.sign_nor);
			}
			break;
		case R.id.plus3:
			if (num3 <= 8) {
				if (++num3 < 0)
					num3--;
				else {
					number3.setText(String.valueOf(num3));
				}
				if (num3 != 0) {
					sign3.setImageResource(R.mipmap.sign_pre);
				}
			}
			break;

		}

		// Recomputed after every button press: pay is enabled only with at least one nonzero
		// count, a chosen time and an address; otherwise it is disabled and shown in the grey
		// color.
		if ((num1 != 0 || num2 != 0||num3 != 0) && selectdate != null&&address!=null) {
			pay.setClickable(true);
			pay.setBackgroundResource(R.color.purple);
		} else {
			pay.setClickable(false);
			pay.setBackgroundResource(R.color.two);
		}

		// Total is each count times its sorted item's price, e.g. counts 2, 1, 0 with prices 100,
		// 150, 200 give ￥350; it reads indexes 0 to 2 once any item is loaded.
		if (serviceBeans != null && serviceBeans.size() > 0)
			money.setText("￥"
					+ String.valueOf(num1 * serviceBeans.get(0).getPrice()
							+ num2 * serviceBeans.get(1).getPrice()+ num3 * serviceBeans.get(2).getPrice()));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		// The toolbar's up arrow closes the screen.
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/*************************************** network ********************************************/
	@SuppressLint("HandlerLeak")
	private Handler mhandler = new HttpHandler(this) {
		@Override
		protected void succeed(JSONObject jObject, int number) {
			super.succeed(jObject, number);
			switch (number) {
			case GETTOKEN:
				// Saves the server's xsrf-token under "token" in the "ant" preferences, where
				// every later request reads it.
				SharedPreferences.Editor prefsEditor = appPrefs.edit();
				try {
					prefsEditor.putString(TOKEN, jObject.getString("xsrf-token"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				prefsEditor.apply();
				break;
			case GETSERVER:
				// Clears first so a repeated reply replaces the list instead of appending
				// duplicates.
				serviceBeans.clear();
				try {
					JSONArray itemList = jObject.getJSONArray("items");
					for (int i = 0; i < itemList.length(); i++) {
						ServiceBean serviceBean = new ServiceBean();
						JSONObject jsonObject = (JSONObject) itemList.opt(i);
						serviceBean.setId(jsonObject.getInt("id"));
						serviceBean.setName(jsonObject.getString("name"));
						serviceBean.setPrice(jsonObject.getInt("price"));
						serviceBean.setUnit(jsonObject.getString("unit"));
						serviceBean.setItem_code(jsonObject.getString("item_code"));
						serviceBean.setSort_no(jsonObject.getInt("sort_no"));
						serviceBeans.add(serviceBean);
					}
					// Sorting by sort_no fixes which item belongs to which count row before the
					// list is cached and the labels are filled.
					Collections.sort(serviceBeans, new SortComparator());
					application.setServiceBeans(serviceBeans);
					updateView();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case PLACEORDER:
				// A successful order is followed by setting its address as the default; the screen
				// closes only after that reply.
				alterAddress();
				break;
			case ALTER_ADDRESS:
				// Updates the cached list in place: only the entry whose id equals addressId gets
				// if_default 1, all others 0.
				List<AddressBean> list = application.getAddressBeans();
				for(int i=0;i<list.size();i++){
					if(list.get(i).getId()==addressId){
						list.get(i).setIf_default(1);
					}else{
						list.get(i).setIf_default(0);
					}
				}
				application.setAddressBeans(list);
				// Calls handleMessage directly, so both handlers run synchronously here rather
				// than through a message queue; what 9 goes to the main handler and what 0 to the
				// order list handler.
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
			case GET_ADDRESS:
				try {
					JSONArray jsonArray = jObject.getJSONArray("addresses");
					// Builds a new list; any entry with if_default 1 becomes the current address,
					// so if several are marked the last one wins.
					addressBeans = new ArrayList<AddressBean>();
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObject = (JSONObject) jsonArray
								.get(i);
						int id = jsonObject.getInt("id");
						String position = jsonObject.getString("position");
						String province = jsonObject.getString("province");
						String city = jsonObject.getString("city");
						String address = jsonObject.getString("address");
						String addressDetail = jsonObject
								.getString("address_detail");
						int if_default = jsonObject.getInt("if_default");
						if(if_default==1){
							JiadianOrderView.this.address = address+addressDetail;
							JiadianOrderView.this.addressId = id;
							address_left.setText(JiadianOrderView.this.address);
						}
						AddressBean addressBean = new AddressBean(id,
								position, province, city, address,
								addressDetail, if_default);
						addressBeans.add(addressBean);
					}
					application.setAddressBeans(addressBeans);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
			}
		}
	};

	private void queryService(String item) {
		// Uses the first supported region's code as the region query parameter and throws if that
		// list is empty.
		CurrentSupportsBean currentSupportsBean = application.getCurrentSupportsBeans().get(0);
		String urlString = "https://api.homecare.example/services/" + item + "/items?region="
				+ currentSupportsBean.getCode();
		System.out.println("urlString:" + urlString);
		// Without a stored token a token request is sent first, but the item query below is sent
		// right away with whatever token is stored at this moment.
		if (appPrefs.getString(TOKEN, null) == null) {
			login(GETTOKEN);
		}
		new HttpConnectionUtils(mhandler, GETSERVER).get(urlString,
				appPrefs.getString(TOKEN, null));
	}

	/**
	 * Posts the device's system and model with no token; the reply is routed by number, which is
	 * GETTOKEN here.
	 */
	private void login(int number) {
		HttpEntity stringEntity = null;
		try {
			JSONObject jsonObject = new JSONObject();
			// If building the body fails, stringEntity stays null and the POST below is still
			// sent.
			jsonObject.put("system", Tools.sysetem);
			jsonObject.put("model", Tools.model);
			stringEntity = new StringEntity(jsonObject.toString(), "utf-8");
			System.out.println("jsonObject:" + jsonObject.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		String urlString = "https://api.homecare.example/app/users";
		new HttpConnectionUtils(mhandler, number).post(urlString, stringEntity, null);
	}

	private void placeOrder(String date) {
		HttpEntity stringEntity = null;
		try {
			JSONObject jsonObject = new JSONObject();
			// Service id and code come from the "02" service chosen in onCreate, and address is
			// the display text, not addressId.
			jsonObject.put("service_id", servicesBean.getId());
			jsonObject.put("service_code", servicesBean.getCode());
			jsonObject.put("reserve_time", date);
			jsonObject.put("address", address);
			JSONArray jsonArray = new JSONArray();
			// Adds one entry per nonzero count, mapped by index to the sorted items, so with
			// counts 0, 3, 0 only the second item is sent with unit_number 3.
			if (num1 != 0) {
				JSONObject jsonObject1 = new JSONObject();
				jsonObject1.put("item_id", serviceBeans.get(0).getId());
				jsonObject1.put("item_code", serviceBeans.get(0).getItem_code());
				jsonObject1.put("unit_number", num1);
				jsonArray.put(jsonObject1);
			}
			if (num2 != 0) {
				JSONObject jsonObject2 = new JSONObject();
				jsonObject2.put("item_id", serviceBeans.get(1).getId());
				jsonObject2.put("item_code", serviceBeans.get(1).getItem_code());
				jsonObject2.put("unit_number", num2);
				jsonArray.put(jsonObject2);
			}
			if (num3 != 0) {
				JSONObject jsonObject3 = new JSONObject();
				jsonObject3.put("item_id", serviceBeans.get(2).getId());
				jsonObject3.put("item_code", serviceBeans.get(2).getItem_code());
				jsonObject3.put("unit_number", num3);
				jsonArray.put(jsonObject3);
			}
			jsonObject.put("items", jsonArray);
			stringEntity = new StringEntity(jsonObject.toString(), "utf-8");
			System.out.println("jsonObject:" + jsonObject.toString());
		} catch (Exception e) {
			e.printStackTrace();
			// 订单内容没能组成（如服务项目尚未加载）时不下单
			return;
		}
		String urlString = "https://api.homecare.example/app/orders";
		new HttpConnectionUtils(mhandler, PLACEORDER).post(urlString, stringEntity,
				appPrefs.getString(TOKEN, null));
	}

	/**
	 * Orders items by ascending sort_no: sort_no 3 against 1 gives 2, which is positive, so the
	 * first item goes after the second.
	 */
	public class SortComparator implements Comparator<ServiceBean> {
		@Override
		public int compare(ServiceBean lhs, ServiceBean rhs) {
			return lhs.getSort_no() - rhs.getSort_no();
		}
	}

	/**
	 * Fills price, name and unit labels for the three rows from the first three sorted items; it
	 * reads index 2, so it needs at least three items in the reply.
	 */
	private void updateView() {
		price_money.setText("￥" + String.valueOf(serviceBeans.get(0).getPrice()));
		cabinet_price_money.setText("￥" + String.valueOf(serviceBeans.get(1).getPrice()));
		central_price_money.setText("￥" + String.valueOf(serviceBeans.get(2).getPrice()));
		conditioning_name.setText(serviceBeans.get(0).getName());
		cabinet_name.setText(serviceBeans.get(1).getName());
		central_name.setText(serviceBeans.get(2).getName());
		conditioner_unit.setText("/" + serviceBeans.get(0).getUnit());
		cabinet_unit.setText("/" + serviceBeans.get(1).getUnit());
		central_air_conditioner_unit.setText("/" + serviceBeans.get(2).getUnit());
	}

	/**
	 * Shared by the confirm dialog's two buttons; the negative button needs no code, since the
	 * dialog closes on its own.
	 */
	DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case AlertDialog.BUTTON_POSITIVE:// "确定"按钮提交订单
				placeOrder(selectdate);
				break;
			case AlertDialog.BUTTON_NEGATIVE:// "取消"第二个按钮取消对话框
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	protected void onResume() {
	    super.onResume();
	    //统计分析
	    StatService.onResume(this);
	}
	@Override
        protected void onPause() {
            super.onPause();
            //统计分析
            StatService.onPause(this);
        }
}
