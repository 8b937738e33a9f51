/*
 * Lets a user book a two-item car cleaning service. It loads the service's priced items, the
 * user's default address and car, and an appointment time, then submits an order. Address, time,
 * car and checkbox state are kept in fields, and each change re-checks them so the pay button is
 * enabled only when all four are present. Network replies arrive through one handler keyed by
 * request code. An order runs as a chain: the order POST, then a PUT marking the address default,
 * then a PUT marking the car default, then other screens are notified and the activity closes.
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
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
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
import com.alvano.mayi.bean.CarBean;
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

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VehicleCleaningView extends ActionBarActivity {
	/**
	 * Request codes passed to HttpConnectionUtils and matched in the handler's switch; they must
	 * stay distinct from each other, including GET_ADDRESS, ALTER_CAR_INFO and GET_CAR_INFO
	 * declared further down.
	 */
	private final int GETSERVER = 5;
	private final int PLACEORDER = 6;
	/**
	 * Activity request code for the car screens, checked together with REQUSET in
	 * onActivityResult.
	 */
	private final int ADD_CAR = 2;
	private final int ALTER_ADDRESS = 8;//设置默认地址
	private final String ANT_NAME = "ant";
	private final String TOKEN = "token";
	/**
	 * Display text of the selected service address; null means no address is chosen and keeps the
	 * pay button disabled.
	 */
	private String address = null;
	/**
	 * Appointment time built in the date dialog callback and sent by placeOrder as reserve_time;
	 * null until the user picks a time.
	 */
	private String selectdate = null;
	private SharedPreferences appPrefs = null;
	/**
	 * The car the order is placed for; its id is also the one marked default after an order.
	 */
	private CarBean carBean;
	private List<AddressBean> addressBeans;
	/**
	 * Priced items of the service, sorted by sort_no; index 0 backs checkbox one and index 1 backs
	 * checkbox two throughout this class.
	 */
	private List<ServiceBean> serviceBeans = new ArrayList<ServiceBean>();
	private final int GET_ADDRESS = 7;
	/**
	 * Activity request code for the address screens.
	 */
	public static final int REQUSET = 1;
	private CheckBox one;
	private CheckBox two;
	private TextView price;
	private TextView type_left;
	private TextView address_left;
	private TextView info_left;
	/**
	 * Car summary as "number brand color"; null means no car is selected.
	 */
	private String car_info = null;
	/**
	 * Server id of the selected address, used in the PUT that marks it default after ordering.
	 */
	private int addressId;
	private MainActivity.MyMainHandler mHandler;
	private UserBean userBean;
	private TextView pay;
	/**
	 * succeed receives each HTTP reply with the request code given to HttpConnectionUtils and
	 * dispatches on it; all UI updates from network results happen here.
	 */
	private Handler mhandler = new HttpHandler(this){
		@Override
		protected void succeed(JSONObject jObject, int number) {
			super.succeed(jObject, number);
			switch(number){
			case GET_ADDRESS:
				try{
				// Rebuilds the whole address list; any entry flagged if_default sets the displayed
				// address, and since the loop does not stop, the last flagged entry wins.
				JSONArray jsonArray = jObject.getJSONArray("addresses");
				addressBeans = new ArrayList<AddressBean>();
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = (JSONObject) jsonArray.get(i);
					int id = jsonObject.getInt("id");
					String position = jsonObject.getString("position");
					String province = jsonObject.getString("province");
					String city = jsonObject.getString("city");
					String address = jsonObject.getString("address");
					String addressDetail = jsonObject.getString("address_detail");
					int if_default = jsonObject.getInt("if_default");
					if (if_default == 1) {
						// The local variable address shadows the field, so the field is reached
						// through the outer instance.
						VehicleCleaningView.this.address = address+addressDetail;
						VehicleCleaningView.this.addressId = id;
						address_left.setText(VehicleCleaningView.this.address);
					}
					AddressBean addressBean = new AddressBean(id, position, province, city, address, addressDetail, if_default);
					addressBeans.add(addressBean);
				}
				// Stored on the application only after the full loop; a parsing exception skips
				// this and leaves the application's cached list as it was.
				application.setAddressBeans(addressBeans);
				}catch(Exception e){
					e.printStackTrace();
				}
				
				break;
			case GET_CAR_INFO:
				try {
					// Same pattern for cars: the default entry fills car_info and carBean, with
					// carBean a separate instance from the one added to the list.
					JSONArray jsonArray = jObject.getJSONArray("cars");
					carBeans = new ArrayList<CarBean>();
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObject = (JSONObject) jsonArray.get(i);
						int id = jsonObject.getInt("id");
						String brand = jsonObject.getString("brand");
						String num = jsonObject.getString("number");
						String color = jsonObject.getString("color");
						int if_default = jsonObject.getInt("if_default");
						if (if_default == 1) {
							car_info = num + " " + brand + " " + color;
							info_left.setText(car_info);
							carBean = new CarBean(id, brand, num, color, if_default);
						}
						carBeans.add(new CarBean(id, brand, num, color, if_default));
					}
					application.setCarBeans(carBeans);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case PLACEORDER:
				// Order accepted; the next step of the chain marks the chosen address default on
				// the server.
				AlterAddress();
				break;
			case GETSERVER:
				// Reuses the existing list when present, so a repeated reply replaces the items
				// instead of appending to them.
				if(serviceBeans!=null){
					serviceBeans.clear();
				}else{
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
						serviceBean.setItem_code(jsonObject.getString("item_code"));
						serviceBean.setSort_no(jsonObject.getInt("sort_no"));
						serviceBeans.add(serviceBean);
					}
					// Sorting by sort_no fixes which item is index 0 and which is index 1, which
					// the checkboxes, price labels and order items all rely on.
					Collections.sort(serviceBeans, new SortComparator());
					application.setServiceBeans(serviceBeans);
					// updateView reads indexes 0 and 1, so it expects at least two items.
					updateView();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			  case ALTER_ADDRESS:
			     // Mirrors the server change locally: only the entry with addressId is flagged
			     // default and every other entry is cleared.
			     List<AddressBean> addressList = application.getAddressBeans();
				 for (int i = 0; i < addressList.size(); i++) {
					 if (addressList.get(i).getId() == addressId) {
						 addressList.get(i).setIf_default(1);
					 }else{
						addressList.get(i).setIf_default(0); 
					 }
				 }
				 application.setAddressBeans(addressList);
				 // Continues the chain by marking the ordered car default.
				 AlterCarInfo(carBean.getId());
				break;
			case ALTER_CAR_INFO:
				// Same local update for cars, keyed on carBean's id.
				List<CarBean> list = application.getCarBeans();
				 for (int i = 0; i < list.size(); i++) {
					 if (list.get(i).getId() == carBean.getId()) {
						 list.get(i).setIf_default(1);
					 }else{
						list.get(i).setIf_default(0); 
					 }
				 }
				 application.setCarBeans(list);
				 // Message 9 goes to the main screen's handler and message 0 to the order list's
				 // handler; handleMessage is called directly, so both run synchronously before
				 // finish.
				 mHandler = application.getMainHandler();
		      	 if (mHandler!=null) {
					Message msg = new Message();
					msg.what = 9;
					mHandler.handleMessage(msg);
				 }
		      	 OrderFragment.MyOrderHandler oHandler = application.getOrderHandler();
				 if (oHandler!=null) {
					Message msg = new Message();
					msg.what = 0;
					oHandler.handleMessage(msg);
				 }
				// Closing the screen ends the order chain.
				VehicleCleaningView.this.finish();
				break;
			}
		
		}
	};
	private List<CarBean> carBeans;
	private AntApplication application;
	private TextView exterior_price_money;
	private TextView trim_price_money;
	private ServicesBean servicesBean;
	private static final int ALTER_CAR_INFO = 9;
	private static final int GET_CAR_INFO = 3;
	/**
	 * Builds the screen, wires every click and checkbox listener, then starts the item request and
	 * fills address and car from cache or from the server. Listeners refer to pay, which is
	 * assigned later in this method; they only run on user input, after onCreate has returned.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vehicle_cleaning_view);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setNavigationIcon(R.mipmap.ic_menu_back);
		toolbar.setTitle(R.string.vehicle_cleaning);
		toolbar.setTitleTextColor(Color.parseColor("#ffffff"));
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		ImageLoader imageLoader = new ImageLoader(this);
		// Statistics configuration is applied before the rest of the screen is set up.
		initCount();
		application = (AntApplication) getApplication();
		userBean = application.getUserBean();
		price = (TextView) findViewById(R.id.price);
		info_left = (TextView) findViewById(R.id.info_left);
		exterior_price_money = (TextView) findViewById(R.id.exterior_price_money);
		trim_price_money = (TextView) findViewById(R.id.trim_price_money);
		// Picks the service with code "05", the same code later passed to queryService; there is
		// no break, so the last match is kept, and servicesBean stays null if nothing matches.
		List<ServicesBean> servicesBeans = application.getServicesBeans();
		for (int i = 0; i < servicesBeans.size(); i++) {
			if (servicesBeans.get(i).getCode().equals("05")) {
				servicesBean = servicesBeans.get(i);
			}
		}
		RelativeLayout top_rel = (RelativeLayout) findViewById(R.id.top_rel);
		int displayWidth = getWindowManager().getDefaultDisplay().getWidth();
		ImageView img = (ImageView) findViewById(R.id.img);
		ViewBean viewBean = application.getViewBean();
		if (viewBean!=null) {
			// Scales the header to full screen width while keeping the view bean's aspect ratio: a
			// 720x360 bean on a 1080-pixel-wide display gives scale 1.5 and height 540.
			float scale = (float) displayWidth / viewBean.getWidth();
			LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) top_rel
					.getLayoutParams();
			linearParams.height = (int) (viewBean.getHeight() * scale);
			linearParams.width = displayWidth;
			top_rel.setLayoutParams(linearParams);
		}
		if (servicesBean!=null) {
			// At this point price still refers to the R.id.price view, so the title goes there;
			// price is rebound to R.id.money further down, and the totals are written to that
			// view.
			price.setText(servicesBean.getTitle());
			imageLoader.DisplayImage(servicesBean.getSlide_image(), img, displayWidth);
			// Tapping the header opens a web page for the service, titled with its name.
			top_rel.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(VehicleCleaningView.this, IndexWebView.class);
					Bundle b = new Bundle();
					b.putString("title", servicesBean.getName());
					b.putString("url", servicesBean.getContent_url());
					intent.putExtras(b);
					startActivity(intent);
				}
			});
		}
		
		RelativeLayout info = (RelativeLayout) findViewById(R.id.info);
		info.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent;
				// With cached cars the user picks from the list, otherwise goes straight to adding
				// one; both screens return through ADD_CAR.
				if (carBeans!=null&&carBeans.size()!=0) {
					intent = new Intent(VehicleCleaningView.this,
							CarInfoView.class);
				}else{
					intent = new Intent(VehicleCleaningView.this,
							AddCarView.class);	
				}
				startActivityForResult(intent, ADD_CAR);
			}
		});
		mHandler = application.getMainHandler();
		appPrefs = getSharedPreferences(ANT_NAME, Context.MODE_PRIVATE);
		// From here on price is the total label updated by the checkboxes.
		price = (TextView) findViewById(R.id.money);
		one = (CheckBox) findViewById(R.id.checkBox_one);
		two = (CheckBox) findViewById(R.id.checkBox_two);
		one.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Total shown is item 0 alone, or items 0 and 1 together when two is also checked;
				// with prices 30 and 50 that is ￥30 or ￥80.
				if (isChecked) {
					if (serviceBeans!=null&&serviceBeans.size()>0) {
						if (!two.isChecked()) {
							price.setText("￥"+String.valueOf(serviceBeans.get(0).getPrice()));
						}else{
							price.setText("￥"+String.valueOf(serviceBeans.get(0).getPrice()+serviceBeans.get(1).getPrice()));
						}
					}
					// Checking a box enables pay only if address, time and car are all set as
					// well.
					if (address != null && selectdate != null && car_info != null) {
						pay.setClickable(true);
						pay.setBackgroundResource(R.color.purple);
					}
				} else {
					// Unchecking with neither box left drops the total to ￥0 and disables pay;
					// otherwise the total falls back to item 1 alone.
					if (!two.isChecked()) {
						price.setText("￥0");
						pay.setClickable(false);
						pay.setBackgroundResource(R.color.two);
					}else{
						if (serviceBeans!=null&&serviceBeans.size()>0) {
							price.setText("￥"+String.valueOf(serviceBeans.get(1).getPrice()));
						}
						if (address != null && selectdate != null && car_info != null) {
							pay.setClickable(true);
							pay.setBackgroundResource(R.color.purple);
						}
					}
					
				}
			}
		});
		// Mirror image of checkbox one, with the item indexes swapped.
		two.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					if (serviceBeans!=null&&serviceBeans.size()>0) {
						if (!one.isChecked()) {
							price.setText("￥"+String.valueOf(serviceBeans.get(1).getPrice()));
						}else{
							price.setText("￥"+String.valueOf(serviceBeans.get(1).getPrice()+serviceBeans.get(0).getPrice()));
						}
					}
					if (address != null && selectdate != null && car_info != null) {
						pay.setClickable(true);
						pay.setBackgroundResource(R.color.purple);
					}
				} else {
					if (!one.isChecked()) {
						price.setText("￥0");
						pay.setClickable(false);
						pay.setBackgroundResource(R.color.two);
					}else{
						if (serviceBeans!=null&&serviceBeans.size()>0) {
							price.setText("￥"+String.valueOf(serviceBeans.get(0).getPrice()));
						}
						if (address != null && selectdate != null && car_info != null) {
							pay.setClickable(true);
							pay.setBackgroundResource(R.color.purple);
						}
					}
					
				}
			}
		});
		address_left = (TextView) findViewById(R.id.address_left);
		type_left = (TextView) findViewById(R.id.type_left);
		RelativeLayout time_rel = (RelativeLayout) findViewById(R.id.time_rel);
		time_rel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				int width = dm.widthPixels; // 获取屏幕分辨率宽度
				int height = dm.heightPixels;
				Calendar c = Calendar.getInstance();
				int year = c.get(Calendar.YEAR);
				int month = c.get(Calendar.MONTH);
				int date = c.get(Calendar.DATE);
				int todayOfWeek = c.get(Calendar.DAY_OF_WEEK);
				int hour = c.get(Calendar.HOUR_OF_DAY);
				// From hour 20 onward the earliest bookable day passed to the dialog is two days
				// ahead, otherwise it is tomorrow; Calendar.MONTH is zero-based, hence month + 1.
				if (hour > 19) {
					DateDialog dateDialog = new DateDialog(
							VehicleCleaningView.this, new DateDialog.PriorityListener() {

								@Override
								public void refreshPriorityUI(String sDay,
										String sMonth, String sYear, String day,
										String hours, String mins) {
									// The parts are joined without separators and "00" is appended
									// for seconds, while the label shows the day text with hour
									// and minute instead.
									selectdate = sYear + sMonth + sDay
											+ hours + mins + "00";
									type_left.setText(day + hours + "时"
											+ mins + "分");
									// Picking a time enables pay only when an address, a car and
									// at least one item are already set; it never disables it.
									if (address != null
											&& (two.isChecked() || one
													.isChecked())
											&& car_info != null) {

										pay.setClickable(true);
										pay.setBackgroundResource(R.color.purple);
									}
								}
							}, year, month + 1, date + 2, 0, width, height,
							"选择预约时间", todayOfWeek, true);
					// The dialog is anchored to the bottom of the screen with its own animation
					// and can be cancelled.
					Window window = dateDialog.getWindow();
					window.setGravity(Gravity.BOTTOM);
					window.setWindowAnimations(R.style.dialogstyle);
					dateDialog.setCancelable(true);
					dateDialog.show();
				} else {
					DateDialog dateDialog = new DateDialog(
							VehicleCleaningView.this, new DateDialog.PriorityListener() {

								@Override
								public void refreshPriorityUI(String sDay,
										String sMonth, String sYear, String day,
										String hours, String mins) {
									selectdate = sYear + sMonth + sDay
											+ hours + mins + "00";
									type_left.setText(day + hours + "时"
											+ mins + "分");
									if (address != null
											&& (two.isChecked() || one
													.isChecked())
											&& car_info != null) {
										pay.setClickable(true);
										pay.setBackgroundResource(R.color.purple);
									}
								}
							}, year, month + 1, date + 1, 0, width, height,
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
				// With saved addresses the user picks one from the list (mark 1 is passed to it),
				// otherwise chooses a location on a map; both return through REQUSET.
				if (addressBeans!=null&&addressBeans.size()!=0) {
					intent = new Intent(VehicleCleaningView.this,
							CommonAddressView.class);
					intent.putExtra("mark", 1);
				}else{
					intent = new Intent(VehicleCleaningView.this,
							MapView.class);
				}
				startActivityForResult(intent, REQUSET);
			}
		});
		pay = (TextView) findViewById(R.id.pay);
		pay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Re-reads the user at click time, since login can happen after onCreate.
				userBean = application.getUserBean();
				if (userBean!=null) {
					// A phone number that is null, empty or the literal text "null" counts as not
					// logged in and sends the user to registration.
					if (userBean.getPhone() !=null&&!"".equals(userBean.getPhone())&&!"null".equals(userBean.getPhone())) {
						AlertDialog confirmDialog = new AlertDialog.Builder(  
		            		VehicleCleaningView.this).create();  
		                 confirmDialog.setTitle("温馨提示");  
		                 confirmDialog.setMessage("主人，确定要预约吗？"); 
		                 // The first button (BUTTON1) places the order through listener; the
		                 // second only closes the dialog.
		                 confirmDialog.setButton("确定", listener);  
		                 confirmDialog.setButton2("取消", listener);  
		                 confirmDialog.show();
					}else{
						Toast.makeText(VehicleCleaningView.this, "请先登录后再下单",Toast.LENGTH_LONG).show();
						Intent intent = new Intent(VehicleCleaningView.this,RegisterView.class);
						startActivity(intent);
					}
				}else{
					Toast.makeText(VehicleCleaningView.this, "请先登录后再下单",Toast.LENGTH_LONG).show();
					Intent intent = new Intent(VehicleCleaningView.this,RegisterView.class);
					startActivity(intent);
				}
			}
		});
		// setOnClickListener makes the view clickable, so disabling has to come after it; the
		// listeners above re-enable it once all inputs are set.
		pay.setClickable(false);
		// Items for service "05" arrive in the GETSERVER branch of the handler.
		queryService("05");
		addressBeans = application.getAddressBeans();
		// Uses the first cached default address; with no cached list the addresses are fetched and
		// the handler fills the label in.
		if (addressBeans!=null&&addressBeans.size()!=0) {
			for (int i = 0; i < addressBeans.size(); i++) {
				if (addressBeans.get(i).getIf_default() == 1) {
					address = addressBeans.get(i).getAddress()+addressBeans.get(i).getAddress_detail();
					addressId = addressBeans.get(i).getId();
					address_left.setText(address);
					break;
				}
			}
		}else{
			queryAddress();
		}
		carBeans = application.getCarBeans();
		// Same for the car: first cached default, else a GET for the user's cars answered in
		// GET_CAR_INFO.
		if (carBeans!=null&&carBeans.size()!=0) {
			for (int i = 0; i < carBeans.size(); i++) {
				if (carBeans.get(i).getIf_default()==1) {
					carBean = carBeans.get(i);
					car_info = carBean.getNumber() + " " + carBean.getBrand() + " " + carBean.getColor();
					info_left.setText(car_info);
					break;
				}
			}
		}else{
			String urlString = "https://api.homecare.example/app/users/" + SplashyView.uuid + "/cars";
			new HttpConnectionUtils(mhandler, GET_CAR_INFO).get(urlString,
					appPrefs.getString(TOKEN, null));
		}
	}
	
	
	/**
	 * Configures the StatService statistics library: app key, sending on app start with no delay,
	 * and debug logging on.
	 */
	private void initCount(){
		StatService.setAppKey(Constants.COUNT_APP_KEY);
		StatService.setOn(this, 1);
		StatService.setLogSenderDelayed(0);
		StatService.setSendLogStrategy(this, SendStrategyEnum.APP_START, 0);
		StatService.setDebugOn(true);
	}

	/**
	 * Second step of the order chain: a PUT with no body marking addressId as default; the reply
	 * reaches ALTER_ADDRESS.
	 */
	private void AlterAddress(){
		String urlString = "https://api.homecare.example/app/users/" + SplashyView.uuid + "/addresses/" + addressId + "/default";
		new HttpConnectionUtils(mhandler, ALTER_ADDRESS).put(urlString, null, appPrefs.getString(TOKEN, null));
	}
	
	/**
	 * Third step: a PUT marking the given car as default; the reply reaches ALTER_CAR_INFO.
	 */
	private void AlterCarInfo(int id){
		String urlString = "https://api.homecare.example/app/users/" + SplashyView.uuid + "/cars/" + id + "/default";
		new HttpConnectionUtils(mhandler, ALTER_CAR_INFO).put(urlString, null, appPrefs.getString(TOKEN, null));
	}
	
	
	/**
	 * Fetches the user's addresses; the reply reaches GET_ADDRESS.
	 */
	private void queryAddress(){
		String url = "https://api.homecare.example/app/users/" + SplashyView.uuid + "/addresses";
		new HttpConnectionUtils(mhandler, GET_ADDRESS).get(url, appPrefs.getString(TOKEN, null));
	}
	
	/**
	 * Result code 1 is treated as a selection: ADD_CAR carries a CarBean under "car", REQUSET
	 * carries "address" and "id". Any other result code, including a cancel, recomputes address
	 * and car from the application's cached lists.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		if(resultCode == 1){
			switch (requestCode) {
			case ADD_CAR:
				carBean = (CarBean) data.getExtras().get("car");
				car_info = carBean.getNumber()+" "+carBean.getBrand()+" "+carBean.getColor();
				info_left.setText(car_info);
				// Pay is only turned on here, never off.
				if (address!=null&&selectdate!=null&&(two.isChecked()||one.isChecked())) {
					pay.setClickable(true);
					pay.setBackgroundResource(R.color.purple);
				}
				break;
			case REQUSET:
				Bundle b = data.getExtras();
				address = b.getString("address");
				addressId  = b.getInt("id");
				address_left.setText(address);
				if (selectdate!=null&&(two.isChecked() || one.isChecked())&&car_info!=null) {
					pay.setClickable(true);
					pay.setBackgroundResource(R.color.purple);
				}
				break;
			default:
				break;
			}
		
		}else{
			// A list without a default entry clears the selection, and pay is then set to match
			// all four inputs, both on and off.
			addressBeans = application.getAddressBeans();
			
			if (addressBeans!=null&&addressBeans.size()>0) {
				for (int i = 0; i < addressBeans.size(); i++) {
					if (addressBeans.get(i).getIf_default() == 1) {
						address = addressBeans.get(i).getAddress()+addressBeans.get(i).getAddress_detail();
						addressId = addressBeans.get(i).getId();
						address_left.setText(address);
						break;
					}else{
						// Reset on each non-default entry; the break on the first default keeps
						// its value, so address ends null only when no entry is default.
						address = null;
					}
				}
			}else{
				address = null;
			}
			
			if (address == null) {
				address_left.setText("请选择服务地址");
			}
			
			carBeans = application.getCarBeans();
			if (carBeans!=null&&carBeans.size()>0) {
				for (int i = 0; i < carBeans.size(); i++) {
					if (carBeans.get(i).getIf_default() == 1) {
						carBean = carBeans.get(i);
						car_info = carBean.getNumber() + " " + carBean.getBrand() + " " + carBean.getColor();
						info_left.setText(car_info);
						break;
					}else{
						car_info = null;
					}
				}
			}else{
				car_info = null;
			}
			
			if (car_info == null) {
				info_left.setText("");
			}
			if (selectdate!=null&&(two.isChecked() || one.isChecked())&&car_info!=null&&address!=null) {
				pay.setClickable(true);
				pay.setBackgroundResource(R.color.purple);
			}else{
				pay.setClickable(false);
				pay.setBackgroundResource(R.color.two);
			}
		}
	}

	/**
	 * The toolbar up arrow closes the screen; every item still goes to the default handling
	 * afterwards.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		case android.R.id.home: {
			finish();
		}
			break;

		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Requests the items of a service for the region of the first CurrentSupportsBean, so that
	 * list must hold at least one entry; the reply reaches GETSERVER.
	 */
	private void queryService(String item) {
		CurrentSupportsBean currentSupportsBean = application.getCurrentSupportsBeans().get(0);
		String urlString = "https://api.homecare.example/services/"
				+ item + "/items?region=" +currentSupportsBean.getCode();
		new HttpConnectionUtils(mhandler, GETSERVER).get(urlString,
				appPrefs.getString(TOKEN, null));
	}
	
	/**
	 * First step of the order chain: POSTs a JSON order with the service, the reserve time, the
	 * address text, one unit of each checked item and the car details; the reply reaches
	 * PLACEORDER.
	 */
	private void placeOrder(String date) {
		HttpEntity httpEntity = null;
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("service_id", servicesBean.getId());
			jsonObject.put("service_code", servicesBean.getCode());
			jsonObject.put("reserve_time", date);
			jsonObject.put("address", address);
			jsonObject.put("individuation", "");
			JSONArray jsonArray = new JSONArray();
			if (one.isChecked()) {
				JSONObject itemObject = new JSONObject();
				itemObject.put("item_id", serviceBeans.get(0).getId());
				itemObject.put("item_code",serviceBeans.get(0).getItem_code());
				itemObject.put("unit_number", 1);
				jsonArray.put(itemObject);
			}
			if (two.isChecked()) {
				JSONObject itemObject = new JSONObject();
				itemObject.put("item_id", serviceBeans.get(1).getId());
				itemObject.put("item_code",serviceBeans.get(1).getItem_code());
				itemObject.put("unit_number", 1);
				jsonArray.put(itemObject);
			}
			jsonObject.put("items", jsonArray);
			// The car details go into the order as a JSON string, not as a nested object.
			JSONObject expand = new JSONObject();
			expand.put("car_warh_number", carBean.getNumber());
			expand.put("car_warh_brand", carBean.getBrand());
			expand.put("car_warh_color", carBean.getColor());
			jsonObject.put("expand", expand.toString());
			httpEntity = new StringEntity(jsonObject.toString(),
					"utf-8");
		} catch (Exception e) {
			e.printStackTrace();
			// 订单内容没能组成（如服务项目尚未加载）时不下单
			return;
		}
		String urlString = "https://api.homecare.example/app/orders";
		new HttpConnectionUtils(mhandler, PLACEORDER).post(urlString,
				httpEntity, appPrefs.getString(TOKEN, null));
	}

	/**
	 * Shows the unit price of each item next to its checkbox; needs at least two items.
	 */
	private void updateView(){
		exterior_price_money.setText("￥"+String.valueOf(serviceBeans.get(0).getPrice()));
		trim_price_money.setText("￥"+String.valueOf(serviceBeans.get(1).getPrice()));
	}
	
	/**
	 * Orders items by ascending sort_no: sort_no 3 against 1 returns 2, so the item with 1 comes
	 * first.
	 */
	public class SortComparator implements Comparator<ServiceBean> { 
	      @Override
	      public int compare(ServiceBean lhs, ServiceBean rhs) { 
	            return lhs.getSort_no() - rhs.getSort_no(); 
	        } 
	    } 
	
	/**
	 * StatService is told of each resume and pause to track time spent on this screen.
	 */
	@Override  
    protected void onResume() {  
        super.onResume();  
        StatService.onResume(this);  
    }  
  
    @Override  
    protected void onPause() {  
        super.onPause();  
        StatService.onPause(this);  
    }
    
    /**
     * Created with the instance, so it exists before onCreate builds the dialog that uses it.
     */
    android.content.DialogInterface.OnClickListener listener = new android.content.DialogInterface.OnClickListener() {  
           @Override  
           public void onClick(DialogInterface dialog, int which) {  
               switch (which) {  
               // selectdate is passed as is; every path that enables pay requires it to be set.
               case AlertDialog.BUTTON1:// "确定"按钮：提交预约  
                 placeOrder(selectdate);
               break;
                 default:  
                 break;  
               }  
           }  
       }; 
	 
}
