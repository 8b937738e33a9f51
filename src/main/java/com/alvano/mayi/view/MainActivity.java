/*
 * Drives the main screen: a four-tab pager whose indicators fade as the user swipes, a toolbar
 * subtitle showing the chosen city, and a different options menu for each tab. On creation it sets
 * up statistics, push, the update check, location and a reverse geocoder, then asks the server for
 * the user record. A city change, from the city picker result or a confirmed geolocation prompt,
 * is saved in the "ant" preferences and fires three region requests. Their replies reach mhandler,
 * which parses them, sorts them by sort_no, stores them on the application object and notifies
 * fragment handlers. MyMainHandler is registered on the application so other components can post
 * location, cart-refresh, WeChat-login and tab-switch events to it.
 */
package com.alvano.mayi.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.baidu.android.pushservice.CustomPushNotificationBuilder;
import com.baidu.android.pushservice.PushManager;
import com.baidu.autoupdatesdk.BDAutoUpdateSDK;
import com.baidu.autoupdatesdk.UICheckUpdateCallback;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mobstat.SendStrategyEnum;
import com.baidu.mobstat.StatService;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.mikepenz.actionitembadge.library.ActionItemBadge;
import com.nineoldandroids.view.ViewHelper;
import com.alvano.mayi.R;
import com.alvano.mayi.application.AntApplication;
import com.alvano.mayi.bean.CurrentSupportsBean;
import com.alvano.mayi.bean.FruitBean;
import com.alvano.mayi.bean.FruitItemBean;
import com.alvano.mayi.bean.LifeSlidesBean;
import com.alvano.mayi.bean.ServicesBean;
import com.alvano.mayi.bean.ShoppingItemBean;
import com.alvano.mayi.bean.SupportsBean;
import com.alvano.mayi.bean.UserBean;
import com.alvano.mayi.fragment.HomeFragment;
import com.alvano.mayi.fragment.LifeFragment;
import com.alvano.mayi.fragment.MeFragment;
import com.alvano.mayi.fragment.OrderFragment;
import com.alvano.mayi.tools.Constants;
import com.alvano.mayi.tools.HttpConnectionUtils;
import com.alvano.mayi.tools.HttpHandler;
import com.alvano.mayi.tools.imgcache.ImageLoader;
import com.alvano.mayi.ui.ChangeColorIconWithText;
import com.tencent.mm.sdk.modelbiz.JumpToBizProfile;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends ActionBarActivity implements OnGetGeoCoderResultListener,
		View.OnClickListener, ViewPager.OnPageChangeListener {
	/**
	 * Serves as the request code when starting the city picker and about screen, and as the result
	 * code onActivityResult matches; a result code other than 3 is ignored.
	 */
	public static final int REQUSET = 3;
	// 判断是否是第一次启动应用，设置首页说明
	private final String ANT_NAME = "ant";
	/**
	 * Keys inside the "ant" preferences file: the chosen city name, the first-launch flag ("0"
	 * until the guide has been shown once, then "1") and the token passed with every HTTP request
	 * below.
	 */
	private final String CITY_NAME = "city";
	private final String FIRST_MAIN = "first_main";
	private final String TOKEN = "token";
	private SharedPreferences appPrefs = null;

	private AntApplication application;
	GeoCoder mSearch = null;
	// 定位数据
	private LocationClient mLocationClient;
	/**
	 * Location mode and coordinate type handed to LocationClientOption in InitLocation.
	 */
	private LocationClientOption.LocationMode tempMode = LocationClientOption.LocationMode.Hight_Accuracy;
	private String tempcoor = "gcj02";
	/**
	 * Message codes MyMainHandler understands: 1 reverse-geocodes a latitude/longitude bundle and
	 * 2 refreshes the cart badge; the literals 0 and 9 are handled there too.
	 */
	private final int GEO_SEARCH = 1;
	private final int REFRESH = 2;
	private String locatedCity;
	// 选择城市列表
	private String[] cityNames;
	// 菜单
	private PopupWindow popupWindow;
	/**
	 * Created in onCreate and registered on the application, so code holding the application can
	 * deliver events to this screen.
	 */
	private MyMainHandler myMainHandler;

	// 获取用户授权信息
	private  IWXAPI msgApi;
	private String login_id;
	private String union_id;

	// token的唯一标识
	public static String uuid = null;

	/**
	 * Tags passed to HttpConnectionUtils so mhandler.succeed can tell which request a reply
	 * answers; GETUSER is shared by getInfo and wxBind, which both return a user record.
	 */
	private final int GETSERVERS = 8;
	private final int GETUSER = 9;
	private final int GETLIFESLIDE = 10;
	private final int GETLIFEIMG = 11;

	private ViewPager mViewPager;
	private List<ChangeColorIconWithText> mTabIndicators = new ArrayList<ChangeColorIconWithText>();

	private MyPagerAdapter mAdapter;

	private HomeFragment homeFragment;
	private LifeFragment lifeFragment;
	private OrderFragment orderFragment;
	private MeFragment meFragment;
	/**
	 * Set in onCreate and cleared in onDestroy, so it is non-null only while an instance of this
	 * screen exists.
	 */
	public static MainActivity instance = null;
	// 基础服务信息
	private List<ServicesBean> servicesBeans = new ArrayList<ServicesBean>();
	// 购买的鲜果到家信息
	private List<ShoppingItemBean> shoppingItemBeans = new ArrayList<ShoppingItemBean>();
	// 是否有开通的服务城市列表
	private List<CurrentSupportsBean> currentSupportsBeans = new ArrayList<CurrentSupportsBean>();

	/**
	 * pd covers a region reload and is dismissed by the GETSERVERS reply; dialog is shown during
	 * onCreate and dismissed by the update-check callback.
	 */
	private ProgressDialog pd;
	private ProgressDialog dialog;
	// 生活分类轮播图获取用户图片信息
	private List<LifeSlidesBean> lifeslidesBeans = new ArrayList<LifeSlidesBean>();

	private List<FruitBean> fruitBeans = new ArrayList<FruitBean>();
	private List<FruitItemBean> fruitItemBeans = new ArrayList<FruitItemBean>();
	/**
	 * Both life requests must succeed before LifeFragment is told to redraw. These flags are never
	 * reset to false, so after the first successful pair, every later slide or item reply notifies
	 * the fragment on its own.
	 */
	private boolean getSlide = false;
	private boolean getLife = false;
	// 如果不完美开通请等待文字
	private ImageView not_open;
	private ImageLoader imageLoader;

	private LinearLayout cangone;
	private LinearLayout win_lin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		instance = this;

		// Starts the update check; MyUICheckUpdateCallback.onCheckComplete dismisses the progress
		// dialog created further down.
		BDAutoUpdateSDK.uiUpdateAction(this, new MyUICheckUpdateCallback());
		// 第一次开启APP，显示提示
		appPrefs = getSharedPreferences(ANT_NAME, Context.MODE_PRIVATE);
		// A missing flag reads as "0", so the guide overlay appears only on the first launch; the
		// flag is written before the overlay is built.
		String firsted = appPrefs.getString(FIRST_MAIN, "0");
		if ("0".equalsIgnoreCase(firsted)) {
			SharedPreferences.Editor prefsEditor = appPrefs.edit();
			prefsEditor.putString(FIRST_MAIN, "1");
			prefsEditor.apply();
			ShowcaseView showcaseView = new ShowcaseView.Builder(this)
					.setStyle(R.style.Custom_semi_transparent_demo)
					.hideOnTouchOutside().build();
			showcaseView.setBackgroundDrawable(getResources().getDrawable(
					R.mipmap.home_prompt));
		}

		imageLoader = new ImageLoader(this);
		application = (AntApplication) getApplication();
		currentSupportsBeans = application.getCurrentSupportsBeans();
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setLogo(R.mipmap.mayi_logo);
		toolbar.setTitle(R.string.app_name);
		// With no saved or an empty saved city, the subtitle falls back to the first supported
		// city name. This needs currentSupportsBeans and its first entry's list to be non-empty,
		// or get(0) throws.
		if (appPrefs.getString(CITY_NAME, null) == null
				|| "".equals(appPrefs.getString(CITY_NAME, null))) {
			toolbar.setSubtitle(currentSupportsBeans.get(0).getSupportsBeans()
					.get(0).getName());
		} else {
			toolbar.setSubtitle(appPrefs.getString(CITY_NAME, null));
		}
		toolbar.setSubtitleTextColor(Color.parseColor("#ffffff"));
		toolbar.setTitleTextColor(Color.parseColor("#ffffff"));

		// The toolbar's third child, if present, gets an arrow background and opens CityView; the
		// chosen city comes back through onActivityResult.
		if (toolbar.getChildAt(2) != null) {
			toolbar.getChildAt(2).setBackgroundResource(
					R.drawable.ic_find_next_mtrl_alpha);
			toolbar.getChildAt(2).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent location = new Intent(MainActivity.this, CityView.class);
					startActivityForResult(location, REQUSET);
				}
			});
		}
		// The toolbar is fully configured before it becomes the support action bar, so
		// getSupportActionBar below returns it.
		setSupportActionBar(toolbar);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowHomeEnabled(true);
		}

		initCount();

		//监听push
		initPush();
		// Computed before getInfo at the end of onCreate, which builds its URL from
		// MainActivity.uuid; moving this line later would put "null" in that URL.
		uuid = getMyUUID();

		// 获取屏幕的宽度
		int displayWidth = getWindowManager().getDefaultDisplay().getWidth();
		win_lin = (LinearLayout) findViewById(R.id.win_lin);
		cangone = (LinearLayout) findViewById(R.id.cangone);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		// The right margin is a fourteenth of the screen width, for example 1080 / 14 = 77 pixels
		// on a 1080-pixel-wide display.
		params.setMargins(0, 5, displayWidth / 14, 0);
		cangone.setLayoutParams(params);
		not_open = (ImageView) findViewById(R.id.not_open);
		servicesBeans = application.getServicesBeans();

		// 如果无服务则显示言辞提示信息
		if (servicesBeans != null) {
			if (servicesBeans.size() > 0) {
				win_lin.setVisibility(View.VISIBLE);
				not_open.setVisibility(View.GONE);
			} else {
				win_lin.setVisibility(View.GONE);
				not_open.setVisibility(View.VISIBLE);
				Toast.makeText(
						MainActivity.this,
						getString(R.string.curron_location)
								+ appPrefs.getString(CITY_NAME, null)
								+ "\n该城市尚未开通服务，敬请期待", Toast.LENGTH_LONG).show();
			}
		} else {
			win_lin.setVisibility(View.GONE);
			not_open.setVisibility(View.VISIBLE);
			Toast.makeText(
					MainActivity.this,
					getString(R.string.curron_location)
							+ appPrefs.getString(CITY_NAME, null)
							+ "\n该城市尚未开通服务，敬请期待", Toast.LENGTH_LONG).show();
		}

		cityNames = getResources().getStringArray(R.array.cityname);

		// Registers with the WeChat SDK so later isWXAppInstalled and sendReq calls in
		// onOptionsItemSelected work.
		msgApi = WXAPIFactory.createWXAPI(MainActivity.this, Constants.APP_ID,false);
		msgApi.registerApp(Constants.APP_ID);
		myMainHandler = new MyMainHandler();
		shoppingItemBeans = application.getShoppingItemBeans();
		// From here on, the application hands out this handler; the shopping list is read once now
		// and reread on each REFRESH message.
		application.setMainHandler(myMainHandler);

		mLocationClient = ((AntApplication) getApplication()).mLocationClient;
		// Starts location updates on the client shared through the application, with the options
		// set in InitLocation.
		InitLocation();

		Handler handle = new Handler();
		Runnable rn = new Runnable() {
			@Override
			public void run() {
				// 逆地理位置解析
				mSearch = GeoCoder.newInstance();
				mSearch.setOnGetGeoCodeResultListener(MainActivity.this);
			}
		};
		// The geocoder is created 100 ms later on the main thread. If a GEO_SEARCH message arrives
		// first, MyMainHandler creates it itself.
		handle.postDelayed(rn, 100);

		// The order matters: initView finds the pager and fills mTabIndicators, which
		// MyPagerAdapter.getCount reads; initDatas builds the adapter before it is attached;
		// initEvent then adds the page listener.
		initView();
		initDatas();
		mViewPager.setAdapter(mAdapter);
		initEvent();
		getInfo();

		dialog = new ProgressDialog(this);
		dialog.setIndeterminate(true);
		dialog.show();

		//判断是否有图片加载
		if(this.getIntent().getExtras() != null){
			int order_id = this.getIntent().getExtras().getInt("order_id");
			if (order_id != 0) {
				Intent intent = new Intent(this, OrderInfoView.class);
				intent.putExtra("order_id",order_id);
				startActivity(intent);
			}

			String url = this.getIntent().getStringExtra("imageUrl");
			if (url != null  && !url.equals("")) {
				if(!imageLoader.getPictures(url)){
					ImageView imageView = new ImageView(this);
					imageLoader.DisplayImage(url, imageView, displayWidth);
				}
			}
		}
	}

	/**
	 * Starts the push service, then registers a custom notification layout whose views are looked
	 * up by resource name. It also loads the saved WeChat union id.
	 */
	private void initPush(){
		PushManager.startWork(this, 0,Constants.PUSH_APP_KEY);

		final Resources resource = this.getResources();
		final String pkgName = this.getPackageName();
		// Resources.getIdentifier returns 0 when a name has no matching resource, so renaming one
		// of these layouts or ids silently breaks the builder.
		CustomPushNotificationBuilder cBuilder = new CustomPushNotificationBuilder(this, 
				resource.getIdentifier("notification_custom_builder", "layout", pkgName), 
				resource.getIdentifier("notification_icon", "id", pkgName), 
				resource.getIdentifier("notification_title", "id", pkgName), 
				resource.getIdentifier("notification_text", "id", pkgName)); 

		cBuilder.setNotificationFlags(Notification.FLAG_AUTO_CANCEL);

		cBuilder.setNotificationDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);

		cBuilder.setStatusbarIcon(this.getApplicationInfo().icon);

		cBuilder.setLayoutDrawable(resource.getIdentifier("simple_notification_icon", "drawable", pkgName)); 
		// The builder is registered under id 1, combining auto-cancel, default sound and
		// vibration, and the app icon in the status bar.
		PushManager.setNotificationBuilder(this, 1, cBuilder); 

		SharedPreferences userloginStatus = getSharedPreferences("login_info", Context.MODE_PRIVATE);
		union_id = userloginStatus.getString("union_id", null);
	}

	/**
	 * Configures the statistics SDK: the app key, immediate log sending, a send once per app
	 * start, and debug output on.
	 */
	private void initCount(){
		StatService.setAppKey(Constants.COUNT_APP_KEY);
		StatService.setOn(this, 1);
		StatService.setLogSenderDelayed(0);
		// 设置启动日志发送策略，发送策略为：每次启动应用时发送一次日志。
		StatService.setSendLogStrategy(this, SendStrategyEnum.APP_START, 0);
		StatService.setDebugOn(true);
	}

	private void initEvent() {
		mViewPager.setOnPageChangeListener(this);
	}

	private void initDatas() {
		mAdapter = new MyPagerAdapter(getSupportFragmentManager());
	}

	/**
	 * Indicator order must match pager positions 0 to 3, because clickTab, onPageScrolled and the
	 * what == 9 handler index this list by page number.
	 */
	private void initView() {
		mViewPager = (ViewPager) findViewById(R.id.pager);

		ChangeColorIconWithText changeOne = (ChangeColorIconWithText) findViewById(R.id.id_indicator_one);
		mTabIndicators.add(changeOne);

		ChangeColorIconWithText changeTwo = (ChangeColorIconWithText) findViewById(R.id.id_indicator_two);
		mTabIndicators.add(changeTwo);
		ChangeColorIconWithText changeThr = (ChangeColorIconWithText) findViewById(R.id.id_indicator_three);
		mTabIndicators.add(changeThr);
		ChangeColorIconWithText changeFour = (ChangeColorIconWithText) findViewById(R.id.id_indicator_four);
		mTabIndicators.add(changeFour);
		changeOne.setOnClickListener(this);
		changeTwo.setOnClickListener(this);
		changeThr.setOnClickListener(this);
		changeFour.setOnClickListener(this);
		changeOne.setIconAlpha(1.0f);

		// A limit of 4 for four tabs keeps every fragment alive, so their handlers on the
		// application remain usable while other tabs are shown.
		mViewPager.setOffscreenPageLimit(mTabIndicators.size());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	// 控制menu Item 的可点击性，及选中时选项的出现与隐藏
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt on each prepare from the current page, which is why
		// invalidateOptionsMenu after a REFRESH message updates the badge.
		menu.clear();

		MenuInflater inflater = getMenuInflater();

		// 首页
		if (mViewPager.getCurrentItem() == 0) {
			inflater.inflate(R.menu.menu_main, menu);
		} else if (mViewPager.getCurrentItem() == 1) {
			if(shoppingItemBeans != null){
				if(shoppingItemBeans.size() != 0){
					inflater.inflate(R.menu.menu_fruit, menu);
					// 购物篮徽章
					Drawable shoppingCar = getResources().getDrawable(R.mipmap.shopping_car);
					ActionItemBadge.update(this, menu.findItem(R.id.shopping_car),
							shoppingCar, ActionItemBadge.BadgeStyles.RED, shoppingItemBeans.size());
				}else{
					inflater.inflate(R.menu.menu_fruit, menu);
				}
			}else{
				inflater.inflate(R.menu.menu_fruit, menu);
			}
		} else if (mViewPager.getCurrentItem() == 2) {
			inflater.inflate(R.menu.menu_order, menu);
		} else if (mViewPager.getCurrentItem() == 3) {
			inflater.inflate(R.menu.menu_me, menu);
		}
		return super.onPrepareOptionsMenu(menu);
	}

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

	@Override
	protected void onDestroy(){
		super.onDestroy();
		// Emptying servicesBeans here empties any other holder of the same list object, so it is
		// done only when the activity finishes, not when it is recreated (e.g. rotated).
		if(servicesBeans != null && isFinishing()) servicesBeans.clear();
		// The geocoder exists only after the 100 ms delay or a GEO_SEARCH message, so it is
		// released only when set.
		if (mSearch != null) mSearch.destroy();
		instance = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		int id = item.getItemId();
		// "more" uses startActivityForResult with code 3, so a result from the about screen also
		// flows through onActivityResult.
		switch (id) {
		case R.id.more:
			Intent more = new Intent(this, AboutUsView.class);
			startActivityForResult(more, REQUSET);

			break;
		case R.id.shopping_car:
			Intent i = new Intent(this, ShoppingCart.class);
			startActivity(i);

			break;
		case R.id.menu_weichat:
			// Both checks show a toast and stop without sending any request to WeChat.
			if (!msgApi.isWXAppInstalled()) {
				Toast.makeText(this, "抱歉，您还没有安装微信",
						Toast.LENGTH_LONG).show();
				return super.onOptionsItemSelected(item);
			}
			if (!msgApi.isWXAppSupportAPI()) {
				Toast.makeText(this, "抱歉，您的微信版本不支持",
						Toast.LENGTH_LONG).show();
				return super.onOptionsItemSelected(item);
			}
			SharedPreferences user = getSharedPreferences(
					"login_info",
					Context.MODE_PRIVATE);
			login_id = user.getString("login_id", null);
			// A saved login_id means the user already authorised, so the public-account profile is
			// opened; otherwise an authorisation request asks for user info, whose result is
			// handled outside this class.
			if (null != login_id) {
				JumpToBizProfile.Req req = new JumpToBizProfile.Req();
				req.profileType = 0;
				req.checkArgs();
				req.toUserName = "gh_placeholder"; // 公众号原始ID
				req.extMsg = "extMsg";
				msgApi.sendReq(req);
			} else {
				final SendAuth.Req sreq = new SendAuth.Req();
				sreq.scope = "snsapi_userinfo";
				sreq.state = "wechat_sdk_demo_test";
				msgApi.sendReq(sreq);
			}
			break;
		case R.id.order_history:
			Intent orderIntent = new Intent(this, HistoryView.class);
			startActivity(orderIntent);
			break;
		case R.id.red_shopping_car:
			Intent intent = new Intent(this, ShoppingCart.class);
			startActivity(intent);
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	// 显示图形对话框
	public void showPopupWindow(int x, int y) {
		// 加载pop式样
		LinearLayout layout = (LinearLayout) LayoutInflater.from(this)
				.inflate(R.layout.dialog, new LinearLayout(this), false);
		// 测定ListView
		ListView listView = (ListView) layout.findViewById(R.id.lv_dialog);
		// Fills the popup list from the cityname string array loaded in onCreate; the list
		// position indexes cityNames directly.
		listView.setAdapter(new ArrayAdapter<String>(this, R.layout.text,
				R.id.tv_text, cityNames));
		// 测定popupwindow
		popupWindow = new PopupWindow(this);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		// The width is a fifth of the screen, e.g. 216 pixels at 1080 wide, and the height is
		// fixed at 600 pixels.
		popupWindow
				.setWidth(getWindowManager().getDefaultDisplay().getWidth() / 5);
		popupWindow.setHeight(600);
		popupWindow.setAnimationStyle(R.style.AnimationPreview);
		// 设置弹窗管理并加载
		popupWindow.update();
		popupWindow.setOutsideTouchable(true);
		popupWindow.setFocusable(true);
		popupWindow.setContentView(layout);
		popupWindow.showAtLocation(findViewById(R.id.main), Gravity.TOP|Gravity.START, x,
				y);
		// Picking a city only saves it and sets the subtitle; unlike onActivityResult and
		// showDialog, it does not reload the region data.
		listView.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
									long id) {
				SharedPreferences.Editor prefsEditor = appPrefs.edit();
				prefsEditor.putString(CITY_NAME, cityNames[position]);
				prefsEditor.apply();
				ActionBar actionBar = getSupportActionBar();
				if (actionBar != null)
					actionBar.setSubtitle(cityNames[position]);
				popupWindow.dismiss();
				popupWindow = null;
			}
		});
	}

	@Override
	public void onGetGeoCodeResult(GeoCodeResult result) {
	}

	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {

			// A null result or any error code ends with a toast; nothing is saved.
			if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
				Toast.makeText(this, "抱歉，未能找到结果", Toast.LENGTH_LONG)
						.show();
			} else {

				// The city name has one character removed by replace so it can be compared with
				// the saved and supported city names.
				locatedCity = result.getAddressDetail().city.replace("市", "");
				if (locatedCity != null) {
						// The prompt appears only when no city is saved or the saved city differs.
						// The located city is stored right away, whether or not the user confirms,
						// so later results for the same city skip the prompt.
						String city = appPrefs.getString(CITY_NAME, null);
						if (city != null) {
							if (!city.equals(locatedCity)) {
								showDialog();
								SharedPreferences.Editor prefsEditor = appPrefs
										.edit();
								prefsEditor.putString(CITY_NAME, locatedCity);
								prefsEditor.apply();
							}
						} else {
							showDialog();
							SharedPreferences.Editor prefsEditor = appPrefs
									.edit();
							prefsEditor.putString(CITY_NAME, locatedCity);
							prefsEditor.apply();
						}
				}
			}
	}

	private void showDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.order_cancel);
		builder.setMessage("主人，是否切换到您的当前城市：" + locatedCity);
		// Confirming looks up the located city among the first entry's supported names. If A and B
		// are supported and B is located, index 1 gives B's code, which becomes current and starts
		// the three region requests under pd.
		builder.setPositiveButton(R.string.confirm, (dialog, which) -> {
			List<String> allCity = new ArrayList<>();
			List<SupportsBean> supportsBeans = currentSupportsBeans.get(0).getSupportsBeans();
			for (int i = 0; i < supportsBeans.size(); i++) {
				allCity.add(supportsBeans.get(i).getName());
			}
			// pd is assigned before queryServices because the GETSERVERS reply dismisses it.
			if (allCity.indexOf(locatedCity) != -1) {
				String code = supportsBeans.get(allCity.indexOf(locatedCity)).getCode();
				currentSupportsBeans.get(0).setCode(code);
				win_lin.setVisibility(View.VISIBLE);
				not_open.setVisibility(View.GONE);
				pd = ProgressDialog.show(MainActivity.this, "", "加载中，请等待…");
				queryServices(code);
				getLifeImage(code);
				getLifeSlide(code);
			} else {
				win_lin.setVisibility(View.GONE);
				not_open.setVisibility(View.VISIBLE);
				Toast.makeText(MainActivity.this, "该城市尚未开通服务，敬请期待",
						Toast.LENGTH_LONG).show();
			}
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null)
				actionBar.setSubtitle(locatedCity);
		});
		builder.setNegativeButton(R.string.cancel, (dialog, which) -> {
		});
		builder.setCancelable(false);
		builder.show();
	}


	private void InitLocation() {
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(tempMode);// 设置定位模式
		option.setCoorType(tempcoor);// 设置坐标类型
		// Requests a location fix every 1000 ms and includes address details in each result.
		option.setScanSpan(1000);
		option.setIsNeedAddress(true);
		mLocationClient.setLocOption(option);
		mLocationClient.start();// 启动定位SDK
	}

	/**
	 * Location updates stop whenever the screen is no longer visible.
	 */
	@Override
	protected void onStop() {
		// 定位SDK
		mLocationClient.stop();
		super.onStop();
	}

	@Override
	public void onClick(View v) {
		clickTab(v);
	}

	/**
	 * Closes the progress dialog opened in onCreate once the update check finishes.
	 */
	private class MyUICheckUpdateCallback implements UICheckUpdateCallback {
		@Override
		public void onCheckComplete() {
			dialog.dismiss();
		}
	}

	/**
	 * All indicators are dimmed first, then the tapped one is lit and the pager jumps to its page
	 * without a scroll animation.
	 */
	private void clickTab(View v) {
		resetOtherTabs();
		switch (v.getId()) {
		case R.id.id_indicator_one:
			mTabIndicators.get(0).setIconAlpha(1.0f);
			mViewPager.setCurrentItem(0, false);
			break;
		case R.id.id_indicator_two:
			mTabIndicators.get(1).setIconAlpha(1.0f);
			mViewPager.setCurrentItem(1, false);
			break;
		case R.id.id_indicator_three:
			mTabIndicators.get(2).setIconAlpha(1.0f);
			mViewPager.setCurrentItem(2, false);
			break;
		case R.id.id_indicator_four:
			mTabIndicators.get(3).setIconAlpha(1.0f);
			mViewPager.setCurrentItem(3, false);
			break;

		default:
			break;
		}

	}

	private void resetOtherTabs() {
		for (int i = 0; i < mTabIndicators.size(); i++) {
			mTabIndicators.get(i).setIconAlpha(0);
		}
	}

	/**
	 * While swiping between page 1 and page 2 at offset 0.3, tab 1 gets alpha 0.7 and tab 2 gets
	 * alpha 0.3. The offset > 0 guard means position + 1 is only read while a next page is being
	 * revealed.
	 */
	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
		if (positionOffset > 0) {
			ChangeColorIconWithText left = mTabIndicators.get(position);
			ChangeColorIconWithText right = mTabIndicators.get(position + 1);
			left.setIconAlpha(1 - positionOffset);
			right.setIconAlpha(positionOffset);
		}
		// Offsets below 0.0001 are treated as 0, so a settled page is fully opaque and its
		// neighbour fully transparent.
		if (isSmall(positionOffset)) {
			positionOffset = 0;
		}
		animateFade(mViewPager.getChildAt(position),
				mViewPager.getChildAt(position + 1), positionOffset);
	}

	@SuppressLint("HandlerLeak")
	public final class MyMainHandler extends Handler {
		// 子类必须重写此函数，接收数据
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// 处理UI
			if (msg.what == GEO_SEARCH) {
				Bundle b = msg.getData();
				// 反Geo搜索
				LatLng ptCenter = new LatLng(b.getDouble("latitude"),
						b.getDouble("longitude"));
				if (mSearch != null) {
					mSearch.reverseGeoCode(new ReverseGeoCodeOption()
							.location(ptCenter));
				} else {
					mSearch = GeoCoder.newInstance();
					mSearch.setOnGetGeoCodeResultListener(MainActivity.this);
					mSearch.reverseGeoCode(new ReverseGeoCodeOption()
							.location(ptCenter));
				}
			}

			// Rereads the cart list from the application and rebuilds the menu so the badge count
			// matches.
			if (msg.what == REFRESH) {
				shoppingItemBeans = application.getShoppingItemBeans();
				invalidateOptionsMenu();
			}
			// Sent after a WeChat login. It binds the account on the server, then passes the saved
			// avatar and name to MeFragment's handler as message 3, calling handleMessage directly
			// instead of queuing it.
			if (msg.what == 0) {
				wxBind();
				SharedPreferences user = getSharedPreferences(
						"login_info",
						Context.MODE_PRIVATE);
					String wxtx = user.getString("login_image",
							null);
					String wxname = user.getString("login_name",null);
				MeFragment.MyHandler meHandler = application.getMeHandler();
				if(meHandler != null){
					Message mesg = new Message();
					mesg.what = 3;
					Bundle b = new Bundle();
					b.putString("img", wxtx);
					b.putString("name", wxname);
					mesg.setData(b);
					meHandler.handleMessage(mesg);
				}
			}
			// Message 9 switches to the order tab and highlights its indicator, the same steps
			// clickTab takes for the third indicator.
			if(msg.what == 9){
				resetOtherTabs();
				mTabIndicators.get(2).setIconAlpha(1.0f);
				mViewPager.setCurrentItem(2, false);
			}
		}
	}

	private boolean isSmall(float positionOffset) {
		return Math.abs(positionOffset) < 0.0001;
	}

	/**
	 * Fades the two pager children in step with the swipe offset; missing children are skipped.
	 */
	protected void animateFade(View left, View right, float positionOffset) {
		if (left != null) {
			ViewHelper.setAlpha(left, 1 - positionOffset);
		}
		if (right != null) {
			ViewHelper.setAlpha(right, positionOffset);
		}
	}

	/**
	 * Page 0 shows the saved city, or the first supported entry's name if none is saved; other
	 * pages clear the subtitle.
	 */
	@Override
	public void onPageSelected(int position) {
		if (position == 0) {
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {

				if (appPrefs.getString(CITY_NAME, null) == null
						|| "".equals(appPrefs.getString(CITY_NAME, null))) {
					actionBar.setSubtitle(currentSupportsBeans.get(0).getName());
				} else {
					actionBar.setSubtitle(appPrefs.getString(CITY_NAME, null));
				}

			}
		} else {
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.setSubtitle("");
			}
		}

			// The REFRESH message is handled at once by calling handleMessage directly, so the
			// cart badge is current for the newly selected page.
			if (myMainHandler == null) {
				myMainHandler = application.getMainHandler();
			}
			Message msg = new Message();
			msg.what = REFRESH;
			myMainHandler.handleMessage(msg);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	// 根据所得状态处理代码
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result code 3 is handled, and the Intent must then carry extras, since
		// data.getExtras() is read without a check.
		switch (resultCode) {
		case REQUSET:
			Bundle b = data.getExtras();
			String city = b.getString("city");
			String code = b.getString("code");
			String phone = b.getString("phone");
			// The phone from the picker is stored even when the city is not supported. The city
			// code is applied and the three region requests are sent only when the city appears in
			// the first entry's supported list.
			if (city != null) {
				appPrefs.edit().putString(CITY_NAME, city).apply();
				currentSupportsBeans.get(0).setPhone(phone);
				ActionBar actionBar = getSupportActionBar();
				if (actionBar != null)
					actionBar.setSubtitle(city);
				List<String> allCity = new ArrayList<String>();
				for (int i = 0; i < currentSupportsBeans.get(0)
						.getSupportsBeans().size(); i++) {
					allCity.add(currentSupportsBeans.get(0).getSupportsBeans()
							.get(i).getName());
				}
				if (allCity.indexOf(city) != -1) {
					currentSupportsBeans.get(0).setCode(code);
					win_lin.setVisibility(View.VISIBLE);
					not_open.setVisibility(View.GONE);
					pd = ProgressDialog.show(this, "", "加载中，请等待…");
					queryServices(code);
					getLifeImage(code);
					getLifeSlide(code);
				} else {
					win_lin.setVisibility(View.GONE);
					not_open.setVisibility(View.VISIBLE);
					Toast.makeText(this, "该城市尚未开通服务，敬请期待",
							Toast.LENGTH_LONG).show();
				}
			}
		break;
		}
	}

	// 获取生活分类轮播图信息
	private void getLifeSlide(String code) {
		// The three region requests share a pattern: the region code goes into the query and the
		// reply returns to mhandler tagged with the matching constant.
		String urlString = "https://api.service.example/life/slides?region=" + code;
		new HttpConnectionUtils(mhandler, GETLIFESLIDE).get(urlString,
				appPrefs.getString(TOKEN, null));
	}

	// 获取生活分类信息
	private void getLifeImage(String code) {
		String urlString = "https://api.service.example/lives?region=" + code;
		new HttpConnectionUtils(mhandler, GETLIFEIMG).get(urlString,
				appPrefs.getString(TOKEN, null));
	}

	/**
	 * Fetches the user record for this device's uuid; the reply is parsed under GETUSER.
	 */
	private void getInfo(){
		String urlString = "https://api.service.example/app/users/" + MainActivity.uuid;
		new HttpConnectionUtils(mhandler, GETUSER).get(urlString,
				appPrefs.getString(TOKEN, null));
	}

	// 微信的通讯信息和登录信息进行绑定
	private void wxBind(){
		// Rereads both ids from "login_info" because the WeChat login that triggers message 0
		// saves them outside this class.
		SharedPreferences user = getSharedPreferences(
				"login_info",
				Context.MODE_PRIVATE);
		union_id = user.getString("union_id",null);
		login_id = user.getString("login_id", null);
		HttpEntity entity = null;
		// If building the JSON body fails, entity stays null and the PUT is still sent.
		try {
			JSONObject json=new JSONObject();
			json.put("unionid", union_id);
			json.put("login_id", login_id);
			entity = new StringEntity(json.toString(), "utf-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		String urlString = "https://api.service.example/app/users/" + MainActivity.uuid+"/wxbind";
		new HttpConnectionUtils(mhandler, GETUSER).put(urlString, entity,
				appPrefs.getString(TOKEN, null));
	}

	// 商圈服务类型
	private void queryServices(String code) {
		// The GETSERVERS reply replaces the service list and dismisses pd.
		String urlString = "https://api.service.example/services?region=" + code;
		new HttpConnectionUtils(mhandler, GETSERVERS).get(urlString,
				appPrefs.getString(TOKEN, null));
	}

	// 预先读取首个服务轮播图的高度
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			// Runs on a plain thread started after each GETSERVERS reply and asks the image loader
			// for the first service's slide image height.
			if (servicesBeans.size() > 0)
				imageLoader
						.getBitmapHeight(servicesBeans.get(0).getSlide_image());
		}
	};

	// 处理返回信息
	private Handler mhandler = new HttpHandler<MainActivity>(MainActivity.this) {
		// Each case below parses the reply for one tag. A parse failure is only printed, so the
		// code after each try block still runs on whatever was parsed.
		@Override
		protected void succeed(JSONObject jObject, int number){
			super.succeed(jObject, number);
			switch (number) {
				case GETSERVERS:
					// The list is emptied in place, then refilled, sorted and stored back on the
					// application.
					if (servicesBeans != null) {
						servicesBeans.clear();
					} else {
						servicesBeans = new ArrayList<ServicesBean>();
					}
					try {
						JSONArray serviceList = jObject.getJSONArray("services");
						for (int i = 0; i < serviceList.length(); i++) {
							ServicesBean servicesBean = new ServicesBean();
							JSONObject jsonObject = (JSONObject) serviceList.opt(i);
							servicesBean.setId(jsonObject.getInt("id"));
							servicesBean.setCode(jsonObject.getString("code"));
							servicesBean.setTitle(jsonObject.getString("title"));
							servicesBean.setBackground(jsonObject.getString("background"));
							servicesBean.setStatus(jsonObject.getInt("status"));
							servicesBean.setRegion(jsonObject.getString("region"));
							servicesBean.setName(jsonObject.getString("name"));
							servicesBean.setContent_url(jsonObject.getString("content_url"));
							servicesBean.setSlide_image(jsonObject.getString("slide_image"));
							servicesBean.setSort_no(jsonObject.getInt("sort_no"));
							servicesBeans.add(servicesBean);
						}

						// 以sort_no（序号）的大小进行升序的排列
						Collections.sort(servicesBeans, new SortComparator());
						application.setServicesBeans(servicesBeans);

						// The image-height lookup runs off the main thread once the sorted list
						// exists.
						new Thread(runnable).start();
					} catch (JSONException e) {
						e.printStackTrace();
					}

					// If parsing failed partway, the list holds only the entries before the bad
					// one, and the panels follow that count.
					if (servicesBeans.size() > 0) {
						win_lin.setVisibility(View.VISIBLE);
						not_open.setVisibility(View.GONE);
					} else {
						win_lin.setVisibility(View.GONE);
						not_open.setVisibility(View.VISIBLE);
					}

					HomeFragment.MyHomeHandler homeHandler = application.getHomeHandler();
					if (homeHandler != null) {
						Message msg = new Message();
						msg.what = 0;
						homeHandler.handleMessage(msg);
					}

					// Needs pd to be non-null; both call paths that send this request assign pd
					// just before.
					pd.dismiss();
					break;
				// 获取用户相关信息
				case GETUSER:
					// A missing field stops parsing, leaving the remaining fields unset, but the
					// bean is stored on the application anyway.
					UserBean userBean = new UserBean();
					try {
						userBean.setId(jObject.getInt("id"));
						userBean.setName(jObject.getString("name"));
						userBean.setSex(jObject.getString("sex"));
						userBean.setPhone(jObject.getString("phone"));
						userBean.setTime(jObject.getString("time"));
						userBean.setIntegral_amount(jObject.getString("integral_amount"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					application.setUserBean(userBean);
					// org.json returns the text "null" for a JSON null, so both checks are needed
					// before the Me and Order fragments are told a registered user exists.
					if (userBean.getPhone() != null
							&& !"null"
							.equals(userBean.getPhone())) {
						MeFragment.MyHandler meHandler = application.getMeHandler();
						if (meHandler != null) {
							Message msg = new Message();
							msg.what = 0;
							meHandler.handleMessage(msg);
						}
						OrderFragment.MyOrderHandler orderHandler = application.getOrderHandler();
						if (orderHandler != null) {
							Message msg = new Message();
							msg.what = 0;
							orderHandler.handleMessage(msg);
						}
					}
					break;
				case GETLIFESLIDE:
					if (lifeslidesBeans != null) {
						lifeslidesBeans.clear();
					} else {
						lifeslidesBeans = new ArrayList<LifeSlidesBean>();
					}

					try {
						JSONArray slideList = jObject.getJSONArray("slides");
						for (int i = 0; i < slideList.length(); i++) {
							LifeSlidesBean slidesBean = new LifeSlidesBean();
							JSONObject jsonObject = (JSONObject) slideList.opt(i);
							slidesBean.setId(jsonObject.getInt("id"));
							slidesBean.setName(jsonObject.getString("name"));
							slidesBean.setImages(jsonObject.getString("image"));
							slidesBean.setBackground(jsonObject.getString("background"));
							slidesBean.setClick_event(jsonObject.getString("click_event"));
							slidesBean.setSort_no(jsonObject.getInt("sort_no"));
							lifeslidesBeans.add(slidesBean);
						}

						// 以sort_no（序号）的大小进行升序的排列
						Collections.sort(lifeslidesBeans, new SlideSortComparator());
						application.setLifeSlidesBeans(lifeslidesBeans);
						getSlide = true;
					} catch (JSONException e) {
						e.printStackTrace();
					}

					// The same check follows the GETLIFEIMG case, so whichever life reply arrives
					// second notifies LifeFragment.
					if(getSlide && getLife) {
						LifeFragment.MyLifeHandler lifehandler = application.getLifeHandler();
						if (lifehandler != null) {
							Message msg = new Message();
							msg.what = 0;
							lifehandler.handleMessage(msg);
						}
					}
					break;

				case GETLIFEIMG:
					if (fruitBeans != null) {
						fruitBeans.clear();
					} else {
						fruitBeans = new ArrayList<FruitBean>();
					}

					try {
						// Each reply produces exactly one FruitBean holding that service's items,
						// so fruitBeans never holds more than one entry after this case.
						FruitBean fruitBean = new FruitBean();
						fruitBean.setService_code(jObject.getString("service_code"));
						fruitBean.setService_id(jObject.getInt("service_id"));

						JSONArray itemList = jObject.getJSONArray("life_items");

						if (fruitItemBeans != null) {
							fruitItemBeans.clear();
						} else {
							fruitItemBeans = new ArrayList<FruitItemBean>();
						}

						for (int i = 0; i < itemList.length(); i++) {
							FruitItemBean fruitItemBean = new FruitItemBean();
							JSONObject jsonObject = (JSONObject) itemList.opt(i);
							fruitItemBean.setId(jsonObject.getInt("id"));
							fruitItemBean.setName(jsonObject.getString("name"));
							// Prices arrive as text and are truncated, not rounded: "12.8" becomes
							// 12.
							fruitItemBean.setPrice((int) Double.parseDouble(jsonObject.getString("price")));
							fruitItemBean.setUnit(jsonObject.getString("unit"));
							fruitItemBean.setIntro(jsonObject.getString("intro"));
							fruitItemBean.setBackground(jsonObject.getString("background"));
							fruitItemBean.setItem_code(jsonObject.getString("item_code"));
							fruitItemBean.setProfile_image(jsonObject.getString("profile_image"));
							fruitItemBean.setDetail_url(jsonObject.getString("detail_url"));
							fruitItemBean.setSort_no(jsonObject.getInt("sort_no"));
							fruitItemBeans.add(fruitItemBean);
						}
						// 以sort_no（序号）的大小进行升序的排列
						Collections.sort(fruitItemBeans, new LifeSortComparator());
						fruitBean.setFruitItemBeans(fruitItemBeans);
						fruitBeans.add(fruitBean);
						application.setFruitBeans(fruitBeans);
						getLife = true;
					} catch (JSONException e) {
						e.printStackTrace();
					}

					if(getSlide && getLife) {
						LifeFragment.MyLifeHandler lifehandler = application.getLifeHandler();
						if (lifehandler != null) {
							Message msg = new Message();
							msg.what = 0;
							lifehandler.handleMessage(msg);
						}
					}
					break;
				default:
					break;
			}
		}
	};

	/**
	 * The three comparators sort ascending by sort_no by subtracting: for sort_no values 3 and 1
	 * the result is 2, so the item with 1 comes first.
	 */
	public class SortComparator implements Comparator<ServicesBean> {
		@Override
		public int compare(ServicesBean item1, ServicesBean item2) {
			return item1.getSort_no() - item2.getSort_no();
		}
	}

	public class SlideSortComparator implements Comparator<LifeSlidesBean> {
		@Override
		public int compare(LifeSlidesBean item1, LifeSlidesBean item2) {
			return item1.getSort_no() - item2.getSort_no();
		}
	}

	public class LifeSortComparator implements Comparator<FruitItemBean> {
		@Override
		public int compare(FruitItemBean item1, FruitItemBean item2) {
			return item1.getSort_no() - item2.getSort_no();
		}
	}

	// 申请UUID
	public String getMyUUID() {
		// Builds a device id from the device id, SIM serial and Android ID. The Android ID hash
		// fills the high 64 bits; the device-id hash is shifted into the upper half of the low 64
		// bits and ORed with the serial hash. A value that is null reads as the text "null".
		TelephonyManager tm = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		String tmDevice = "" + tm.getDeviceId();
		String tmSerial = "" + tm.getSimSerialNumber();
		String androidId = "" + android.provider.Settings.Secure.getString(
				getContentResolver(),
				android.provider.Settings.Secure.ANDROID_ID);
		// The same three inputs always give the same string, so the server sees the same user path
		// on each launch.
		UUID deviceUuid = new UUID(androidId.hashCode(),
				((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
		return deviceUuid.toString();
	}

	/**
	 * Shared by both exit-dialog buttons: the positive button finishes the activity, and the
	 * negative button just lets the dialog close.
	 */
	private DialogInterface.OnClickListener exitDialogListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
				case AlertDialog.BUTTON_POSITIVE:// "确认"按钮退出程序
					finish();
					break;
				case AlertDialog.BUTTON_NEGATIVE:// "取消"第二个按钮取消对话框
					break;
				default:
					break;
			}
		}
	};

	// 创建选项卡
	public class MyPagerAdapter extends FragmentPagerAdapter {
		/**
		 * Each page's fragment is created on first request and cached in a field; a position
		 * outside 0 to 3 returns null.
		 */
		public MyPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return mTabIndicators.size();
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			switch (position) {
				case 0:
					if (homeFragment == null)
						homeFragment = new HomeFragment();
					fragment = homeFragment;
					break;
				case 1:
					if (lifeFragment == null)
						lifeFragment = new LifeFragment();
					fragment = lifeFragment;
					break;

				case 2:
					if (orderFragment == null)
						orderFragment = new OrderFragment();
					fragment = orderFragment;
					break;

				case 3:
					if (meFragment == null)
						meFragment = new MeFragment();
					fragment = meFragment;
					break;
			}
			return fragment;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back opens a confirmation dialog whose buttons go to exitDialogListener.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AlertDialog exitDialog = new AlertDialog.Builder(this).create();
			exitDialog.setTitle("温馨提示");
			exitDialog.setMessage("主人，确定要离开吗？");
			exitDialog.setButton("确定", exitDialogListener);
			exitDialog.setButton2("取消", exitDialogListener);
			exitDialog.show();
		}
		// Returns false for every key without calling the superclass.
		return false;
	}
}
