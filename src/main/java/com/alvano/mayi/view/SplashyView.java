/*
 * Shows a startup splash while it chains network requests that preload data into the shared
 * AntApplication, then opens either the guide screen or the main screen. onCreate starts location
 * updates, prepares a geocoder and starts a timer thread. When the timer ends, the thread fetches
 * slides with the stored token, or logs in first to get one. Every HTTP response goes to mhandler,
 * which switches on the request code, stores the parsed beans in the application and fires the
 * follow-up requests: slides lead to images, addresses, cars and locations, and locations lead to
 * per-region services and life data. Each success sets a completion flag. After every response a
 * gate checks all flags and navigates once they are all true. Location fixes arrive as GEO_SEARCH
 * messages on SplashyHandler, and reverse geocoding fills city, which the locations response
 * matches against the supported cities.
 */
package com.alvano.mayi.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.alvano.mayi.R;
import com.alvano.mayi.application.AntApplication;
import com.alvano.mayi.bean.AddressBean;
import com.alvano.mayi.bean.CarBean;
import com.alvano.mayi.bean.CurrentSupportsBean;
import com.alvano.mayi.bean.FruitBean;
import com.alvano.mayi.bean.FruitItemBean;
import com.alvano.mayi.bean.LifeSlidesBean;
import com.alvano.mayi.bean.ServicesBean;
import com.alvano.mayi.bean.SlidesBean;
import com.alvano.mayi.bean.SupportsBean;
import com.alvano.mayi.tools.HttpConnectionUtils;
import com.alvano.mayi.tools.HttpHandler;
import com.alvano.mayi.tools.NetWorkUtil;
import com.alvano.mayi.tools.Tools;
import com.alvano.mayi.tools.imgcache.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the geocoder listener so reverse-geocode results for SplashyHandler's requests come
 * back to this activity.
 */
public class SplashyView extends Activity implements OnGetGeoCoderResultListener {

    /**
     * Name of the private preferences file that holds the token, the first-enter flag and the last
     * located city.
     */
    private final String MAYI_APP_NAME = "ant";

    /**
     * Read with default "0", so a missing value or "0" counts as a first launch.
     */
    private final String FIRST_ENTER_KEY = "first_enter";

    private final String CITY_NAME = "city";

    /**
     * Used both as the name of a separate preferences file and as the key inside it for the stored
     * versionName.
     */
    private final String VERSION_NAME = "version_name";

    /**
     * Whether this key is present decides if startup fetches slides directly or logs in first; its
     * value goes with almost every request.
     */
    private final String TOKEN = "token";

    private SharedPreferences appPrefs = null;

	private AntApplication application;

	/**
	 * Registered with the application in onCreate so location code elsewhere can post GEO_SEARCH
	 * messages here, and unregistered in onDestroy.
	 */
	private SplashyHandler handler;

	/**
	 * These lists are cleared and refilled on each matching response, then handed to the
	 * application, so a repeated response replaces the data instead of appending to it.
	 */
	private List<ServicesBean> servicesBeans = new ArrayList<ServicesBean>();
	private List<SlidesBean> slidesBeans = new ArrayList<SlidesBean>();
	private List<CurrentSupportsBean> currentSupportsBeans = new ArrayList<CurrentSupportsBean>();
	/**
	 * Also polled by the first-launch timer thread, which ends its wait early once this list is
	 * non-empty.
	 */
	private List<SupportsBean> supportsBeans = new ArrayList<SupportsBean>();
	private List<LifeSlidesBean> lifeslidesBeans = new ArrayList<LifeSlidesBean>();
	private List<FruitBean> fruitBeans = new ArrayList<FruitBean>();
	private List<FruitItemBean> fruitItemBeans = new ArrayList<FruitItemBean>();
	/**
	 * Static so that the request helpers can build per-user URLs; it is set in onCreate before any
	 * of them can run.
	 */
	public static String uuid = null;

	private ImageLoader imageLoader;
	private ImageView flashview;
	/**
	 * Minimum splash wait in milliseconds. The timer loops count in 100 ms steps, so 1500 means at
	 * most 15 sleeps.
	 */
	private long m_dwSplashTime = 1500;
	/**
	 * Only the returning-launch timer reads this; while it is true, sleeps do not count toward the
	 * splash time.
	 */
	private boolean m_bPaused = false;
	private boolean m_bSplashActive = true;
	/**
	 * GEO_SEARCH is the message code SplashyHandler handles. The codes below tag each
	 * HttpConnectionUtils request, and mhandler switches on them.
	 */
	private final int GEO_SEARCH = 0x01; // 地理编码信息查询
	private final int GETTOKEN = 4;
	private final int GETSLIDES = 6;
	private final int GETIMAGE = 7;
	private final int GETSERVERS = 8;
	private final int GETOTHERTOKEN = 9;
	private final int GETLOCATION = 10;
	private final int GET_ADDRESS = 12;
	private final int GET_CAR_INFO = 13;
	private final int GETLIFESLIDE=14;
	private final int GETLIFEIMG=15;
	/**
	 * Completion flags. Navigation waits until isgetslide and all seven of these are true.
	 */
	private boolean isslide = false;
	private boolean isserver = false;
	private boolean isgetcar = false;
	private boolean isgetaddress = false;
	private boolean isgetlocation = false;
	private boolean isgetslide = false;
	/**
	 * Set on first launch or after a version change, and selects GuideView instead of
	 * MainActivity.
	 */
	private boolean jumpGuid = false;
	private boolean getSlide=false;
	private boolean getLife=false;
	
	private static Animation pushInAnimation = null;
	private static Animation bottomPushInAnimation = null;

	/**
	 * Holds the image of the last slide in the slides response and is forwarded to MainActivity.
	 */
	private String imageUrl = null;
	private LocationClient mLocationClient;
	/**
	 * Start timestamp, used only to log how long it took until the splash image appeared.
	 */
	private long time = 0;
	/**
	 * Location mode and coordinate type applied in InitLocation.
	 */
	private LocationClientOption.LocationMode tempMode = LocationClientOption.LocationMode.Hight_Accuracy;
	private String tempcoor = "gcj02";
	GeoCoder mSearch = null;
	/**
	 * Located city with "市" removed, or null until reverse geocoding succeeds. The locations
	 * response compares it with the supported city names.
	 */
	private String city = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature must be requested before setContentView, because Android rejects
		// feature requests after content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.splashy_view);

		imageLoader = new ImageLoader(this);
		flashview = (ImageView) findViewById(R.id.flashview);
		ImageView flashbottom = (ImageView) findViewById(R.id.flashbottom);
		pushInAnimation = AnimationUtils
				.loadAnimation(this, R.anim.push_in);
		bottomPushInAnimation = AnimationUtils.loadAnimation(this,
				R.anim.bottom_push_in);

		flashbottom.setVisibility(View.VISIBLE);
		// Only the bottom image animates now. flashview stays hidden until the slides response
		// makes mhandler show it with bottomPushInAnimation.
		flashbottom.startAnimation(pushInAnimation);

		time = System.currentTimeMillis();

		uuid = getMyUUID();
		application = (AntApplication) this.getApplication();
		handler = new SplashyHandler();
		// The application keeps this handler so location callbacks can post GEO_SEARCH; the
		// reference is cleared in onDestroy.
		application.setSplashyHandler(handler);
		appPrefs = getSharedPreferences(MAYI_APP_NAME, Context.MODE_PRIVATE);
		
		
		
        //获取当前城市
        mLocationClient = application.mLocationClient;
        // Starts location updates on the application's shared LocationClient before the geocoder
        // exists; SplashyHandler covers that gap.
        InitLocation();
        
		Handler handle = new Handler();
		Runnable rn = new Runnable() {
			@Override
			public void run(){
				mSearch = GeoCoder.newInstance();
				mSearch.setOnGetGeoCodeResultListener(SplashyView.this);			
			}		
		};		
		// Creates the geocoder on the main thread about 100 ms later. A GEO_SEARCH that arrives
		// sooner makes SplashyHandler create one itself.
		handle.postDelayed(rn, 100);
		
		// 获取缓存的版本信息
		final SharedPreferences versionPrefs = getSharedPreferences(
				VERSION_NAME, Context.MODE_PRIVATE);

		if (!NetWorkUtil.isNetworkAvailable(this)) {
			Toast.makeText(this, "无网络连接，请检查网络设置",
					Toast.LENGTH_LONG).show();
			this.finish();
		}

		// First-launch branch: clears cached images, marks the guide screen and stores the current
		// versionName.
		if ("0".equalsIgnoreCase(appPrefs.getString(FIRST_ENTER_KEY, "0"))) {
			imageLoader.clearCache();
			jumpGuid = true;
			// app第一次启动时保存版本信息
			try {
				SharedPreferences.Editor prefsEditor = versionPrefs.edit();
				prefsEditor.putString(VERSION_NAME, getVersionName());
				prefsEditor.apply();
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Waits up to m_dwSplashTime. If supportsBeans becomes non-empty, m_bSplashActive is
			// set false and the continue makes the loop condition end the wait.
			Thread splashTimer = new Thread() {
				public void run() {
					try {
						long ms = 0;
						while (m_bSplashActive && ms < m_dwSplashTime) {
							sleep(100);
							if (supportsBeans.size()>0) {
								m_bSplashActive = false;
								continue;
							}
							ms += 100;
						}
					} catch (Exception e) {
						Log.e("Splash", e.getMessage());
					} finally {
						// The finally block runs whether the wait ends normally or throws, so one
						// startup request is always issued from this background thread.
						if (appPrefs.getString(TOKEN, null) != null) {
							getSlides();

						} else {
							login(GETTOKEN);

						}
					}
				}
			};
			splashTimer.start();
		} else {
			// app升级时清空图片缓存,并引导至更新内容页面
			try {
				// The stored version defaults to "1.0". For example, if the stored value is "1.0"
				// and the installed version is "1.1", the cache is cleared, "1.1" is saved and the
				// guide is shown.
				if (!getVersionName().equalsIgnoreCase(
						versionPrefs.getString(VERSION_NAME, "1.0"))) {
					imageLoader.clearCache();
					// 保存当前版本信息
					SharedPreferences.Editor prefsEditor = versionPrefs.edit();
					prefsEditor.putString(VERSION_NAME, getVersionName());
					prefsEditor.apply();
					jumpGuid = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			Thread splashTimer = new Thread() {
				public void run() {
					try {
						long ms = 0;
						while (m_bSplashActive && ms < m_dwSplashTime) {
							sleep(100);
							// Unlike the first-launch loop, this one ignores supportsBeans and
							// always waits the full time unless stopped.
							if (!m_bPaused)
								ms += 100;
						}
					} catch (Exception e) {
						Log.e("Splash", e.getMessage());
					} finally {
						if (appPrefs.getString(TOKEN, null) != null) {
							getSlides();

						} else {
							login(GETTOKEN);
						}
					}
				}
			};
			splashTimer.start();
		}

	}

	@Override
	protected void onDestroy() {
		// 关闭后应用不再持有本页的handler，地址解析随之释放
		application.setSplashyHandler(null);
		// Null when the activity is destroyed before the delayed runnable created the geocoder.
		if (mSearch != null) {
			mSearch.destroy();
		}
		super.onDestroy();
	}

	/**
	 * Configures the shared client for high accuracy, gcj02 coordinates, a 1000 ms request
	 * interval and address data, then starts it.
	 */
	private void InitLocation(){
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(tempMode);//设置定位模式
		option.setCoorType(tempcoor);//设置返回的坐标类型
        option.setScanSpan(1000);//设置发起定位请求的间隔时间为1000ms
        option.setIsNeedAddress(true);
        mLocationClient.setLocOption(option);
        // Started after setLocOption so the first request already uses these options.
        mLocationClient.start();
	}
	
	/**
	 * Throws if the package lookup fails; both callers catch the exception and keep going.
	 */
	private String getVersionName() throws Exception {
		// 获取packagemanager的实例
		PackageManager packageManager = getPackageManager();
		// 获取当前应用的包信息
		PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(),
				0);
		return packInfo.versionName;
	}

	/**
	 * number is the request code the response will carry; every call here passes GETTOKEN. The
	 * body describes the device with system, model and platform.
	 */
	private void login(int number) {
		// 登录接口
		HttpEntity entity = null;

		try {

			JSONObject jsonObject = new JSONObject();
			jsonObject.put("system",Tools.sysetem);
			jsonObject.put("model",Tools.model);
			jsonObject.put("platform", "android");

			entity = new StringEntity(jsonObject.toString(), "utf-8");
		} catch (Exception e) {
			e.printStackTrace();
		}

		String url = "https://api.service.example/app/users";

		// Posted without a token because this request is how a token is obtained.
		new HttpConnectionUtils(mhandler, number).post(url, entity, null);
	}

	/**
	 * The slides response is the hub that starts the image, address, car and location requests.
	 */
	private void getSlides() {
		// 获取启动页图片
		String url = "https://api.service.example/flicker/slides";

		new HttpConnectionUtils(mhandler, GETSLIDES).get(url,
				appPrefs.getString(TOKEN, null));

	}

	/**
	 * code is the region code of a supported city chosen in the locations response.
	 */
	private void queryServices(String code) {
		String urlStr = "https://api.service.example/services?region=" + code;
		new HttpConnectionUtils(mhandler, GETSERVERS).get(urlStr,
				appPrefs.getString(TOKEN, null));

	}
	
	/**
	 * Builds its URL from the static uuid, which onCreate sets before any request can start.
	 */
	private void queryAddress() {
		// 查询地址
		String url = "https://api.service.example/app/users/" + uuid + "/addresses";
		new HttpConnectionUtils(mhandler, GET_ADDRESS).get(url,
				appPrefs.getString(TOKEN, null));
	}

	private void queryCarInfo() {
		// 查询车辆信息
		String url = "https://api.service.example/app/users/" + uuid + "/cars";
		new HttpConnectionUtils(mhandler, GET_CAR_INFO).get(url,
				appPrefs.getString(TOKEN, null));
	}

	private void getImage()
	{
		String url="https://api.service.example/index/slides";
		new HttpConnectionUtils(mhandler, GETIMAGE).get(url, appPrefs.getString(TOKEN, null));
	}
	
	/**
	 * Sent without a token. Its response stores the new token and restarts the chain at getSlides.
	 */
	private void get_othertoken() {
		// 重新获取token
		String urlStr = "https://api.service.example/app/tokens";
		new HttpConnectionUtils(mhandler, GETOTHERTOKEN)
				.get(urlStr, null);
	}

	/**
	 * The response lists the supported cities and the current support record used to pick a
	 * region.
	 */
	private void getLocations() {
		String urlStr = "https://api.service.example/locations";
		new HttpConnectionUtils(mhandler, GETLOCATION).get(urlStr,
				appPrefs.getString(TOKEN, null));
	}

	
	/**
	 * Turns GEO_SEARCH messages, which carry latitude and longitude in their data Bundle, into
	 * reverse-geocode requests whose results arrive in onGetReverseGeoCodeResult.
	 */
	public final class SplashyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch(msg.what){
                case GEO_SEARCH:
                    Bundle b = msg.getData();
                    LatLng ptCenter = new LatLng(b.getDouble("latitude"), b.getDouble("longitude"));

                    // The geocoder may not exist yet if the message beats the 100 ms delayed
                    // setup, so it is created here on demand.
                    if(mSearch != null) {
                        mSearch.reverseGeoCode(new ReverseGeoCodeOption()
                                .location(ptCenter));
                    }else {
                        mSearch = GeoCoder.newInstance();
                        mSearch.setOnGetGeoCodeResultListener(SplashyView.this);
                        mSearch.reverseGeoCode(new ReverseGeoCodeOption()
                                .location(ptCenter));
                    }

                    break;
                default:
                    break;
            }

        }
    }
	
	/**
	 * Forward geocoding is never requested, so this callback does nothing.
	 */
	@Override
    public void onGetGeoCodeResult(GeoCodeResult result) {
    }

    //如果试图获取address属性，可以先判断error==0是否成功，再使用address
    @Override
    public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
        // On failure city keeps its earlier value, null on first use, and the locations response
        // then falls back to the first supported city.
        if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
            Toast.makeText(this, "抱歉，未能找到结果",Toast.LENGTH_LONG).show();
            return;
        } else{
            ReverseGeoCodeResult.AddressComponent comp = result.getAddressDetail();
            // Strips the suffix so the name matches supported names; for example "杭州市" becomes
            // "杭州".
            city = comp.city.replace("市", "");
            if (city != null) {
            	// Writes to preferences only when no city is stored or the stored one differs.
            	String savedCity = appPrefs.getString(CITY_NAME, null);
            	if (savedCity != null) {
                	if (!savedCity.equals(city)) {
                    	Editor prefsEditor = appPrefs.edit();
                    	prefsEditor.putString(CITY_NAME, city);
                    	prefsEditor.apply();
                	}
				}else {
					Editor prefsEditor = appPrefs.edit();
                	prefsEditor.putString(CITY_NAME, city);
                	prefsEditor.apply();
				}
            	
			}
        }

    }
	
	/**
	 * HttpHandler calls succeed with the parsed JSON and the request code. After every case, the
	 * gate at the end checks the completion flags.
	 */
	private Handler mhandler = new HttpHandler(this) {
		// Shared between the gate thread that builds it and the TimerTask that starts it.
		Intent nextIntent = null;

		protected void succeed(JSONObject jObject, int number) {
			super.succeed(jObject, number);
			switch (number) {
			case GETTOKEN:
				Editor prefsEditor = appPrefs.edit();
				try {
					// optString returns "" for a missing key, so the mere presence of errcode
					// sends startup to a token re-fetch instead of stopping on the splash.
					if (!jObject.optString("errcode").equals("")) {
						// 43001或其他错误：重新获取token，启动不停在开屏页
						get_othertoken();
					} else {
						// A valid token arrives under "xsrf-token" and is saved before getSlides
						// reads it back from preferences.
						prefsEditor.putString(TOKEN,
								jObject.getString("xsrf-token"));
						prefsEditor.apply();
						getSlides();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case GETSLIDES:
				try {
					JSONArray slide = jObject.getJSONArray("slides");
					// Each pass overwrites imageUrl, so only the last slide's image is kept.
					for (int i = 0; i < slide.length(); i++) {
						JSONObject jsonObject = (JSONObject) slide.opt(i);
						imageUrl=jsonObject.getString("image");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (imageUrl!=null) {
						// Uses the cached picture at window width when getPictures reports it
						// available; otherwise it shows the bundled flash_full image.
						if (imageLoader.getPictures(imageUrl)) {
							int windowWidth=getWindowManager().getDefaultDisplay().getWidth();
							imageLoader.DisplayImage(imageUrl, flashview,windowWidth);
						}else {
							flashview.setImageResource(R.mipmap.flash_full);
						}
					}else {
						flashview.setImageResource(R.mipmap.flash_full);
					}
				// The four requests run in parallel, and each sets its own flag when its response
				// arrives.
				getImage();
				queryAddress();
				queryCarInfo();
				getLocations();
				// Set after the requests start, so the gate below shows flashview even while they
				// are still pending.
				isgetslide=true;
				
				break;
			case GETIMAGE:
				if (slidesBeans != null) {
					slidesBeans.clear();
				} else {
					slidesBeans = new ArrayList<SlidesBean>();
				}
				try {
					JSONArray slideList = jObject.getJSONArray("slides");
					for (int i = 0; i < slideList.length(); i++) {
						SlidesBean slidesBean = new SlidesBean();
						JSONObject jsonObject = (JSONObject) slideList
								.opt(i);
						slidesBean.setId(jsonObject.getInt("id"));
						slidesBean.setName(jsonObject.getString("name"));
						slidesBean
								.setImages(jsonObject.getString("image"));
						slidesBean.setBackground(jsonObject
								.getString("background"));
						slidesBean.setSort_no(jsonObject.getInt("sort_no"));

						slidesBeans.add(slidesBean);
					}
					application.setSlidesBeans(slidesBeans);
					// Set only after a full parse; a JSONException partway leaves the flag false
					// and the gate closed.
					isslide = true;
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				break;
			case GETSERVERS:
				if (servicesBeans != null) {
					servicesBeans.clear();
				} else {
					servicesBeans = new ArrayList<ServicesBean>();
				}
				
				try {
					JSONArray serviceList = jObject.getJSONArray("services");
					for (int i = 0; i < serviceList.length(); i++) {
						ServicesBean servicesBean = new ServicesBean();
						JSONObject jsonObject = (JSONObject) serviceList
								.opt(i);
						servicesBean.setId(jsonObject.getInt("id"));
						servicesBean.setCode(jsonObject.getString("code"));
						servicesBean.setTitle(jsonObject.getString("title"));
						servicesBean.setBackground(jsonObject
								.getString("background"));
						servicesBean.setStatus(jsonObject.getInt("status"));
						servicesBean.setRegion(jsonObject
								.getString("region"));
						servicesBean.setName(jsonObject.getString("name"));
						servicesBean.setContent_url(jsonObject
								.getString("content_url"));
						servicesBean.setSlide_image(jsonObject
								.getString("slide_image"));
						servicesBean.setSort_no(jsonObject
								.getInt("sort_no"));
						
						servicesBeans.add(servicesBean);
					}
					//服务排序
					Collections.sort(servicesBeans, new SortComparator());
					application.setServicesBeans(servicesBeans);
					//提前请求第一张服务图片
					new Thread(runnable).start();
					isserver = true;
				} catch (JSONException e) {
					e.printStackTrace();
				}
                
				break;
			case GETOTHERTOKEN:
				Editor editor = appPrefs.edit();
				try {
					editor.putString(TOKEN,
							jObject.getString("xsrf-token"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Applied even if the token could not be read, and the chain restarts at getSlides
				// either way.
				editor.apply();
				getSlides();
				break;
			case GETLOCATION:
				if (currentSupportsBeans != null) {
					currentSupportsBeans.clear();
				} else {
					currentSupportsBeans = new ArrayList<CurrentSupportsBean>();
				}

				try {
					// The response's top level holds the current code, name and phone; its
					// supports array lists every supported city.
					CurrentSupportsBean currentSupportsBean = new CurrentSupportsBean();
					currentSupportsBean.setCode(jObject.getString("code"));
					currentSupportsBean.setName(jObject.getString("name"));
					currentSupportsBean
							.setPhone(jObject.getString("phone"));
					JSONArray supportList = jObject.getJSONArray("supports");
					if (supportsBeans != null) {
						supportsBeans.clear();
					} else {
						supportsBeans = new ArrayList<SupportsBean>();
					}
					for (int i = 0; i < supportList.length(); i++) {
						SupportsBean supportsBean = new SupportsBean();
						JSONObject jsonObject = (JSONObject) supportList
								.opt(i);
						supportsBean.setId(jsonObject.getInt("id"));
						supportsBean.setName(jsonObject.getString("name"));
						supportsBean
								.setPhone(jsonObject.getString("phone"));
						supportsBean.setCode(jsonObject.getString("code"));
						supportsBean.setSupport(jsonObject.getInt("support"));

						supportsBeans.add(supportsBean);
					}
					// allCity runs parallel to supportsBeans, so an index in one matches the
					// other. For example, with names ["上海","杭州"] and city "杭州", index 1 selects
					// the second entry's code.
					List<String> allCity=new ArrayList<String>();
					for (int i = 0; i < supportsBeans.size(); i++) {
						allCity.add(supportsBeans.get(i).getName());	
					}
					String code = null;
					// 判断定位城市是否在支持的城市中
					if (city!=null&&!city.equals("")) {
						if (allCity.indexOf(city)!=-1) {
							code = supportsBeans.get(allCity
									.indexOf(city)).getCode();
						}

						// A matched city starts the three region requests, whose responses set
						// isserver, getLife and getSlide.
						if (code != null) {
							currentSupportsBean.setCode(code);
							queryServices(code);
							getLifeImage(code);
							getLifeSlide(code);
						} else {
							// 定位城市未开通服务
							isserver = true;
							getLife=true;
							getSlide=true;
						}
					}else {
						// 未定位到城市时默认使用第一个城市
						currentSupportsBean.setCode(supportsBeans.get(0).getCode());
						queryServices(supportsBeans.get(0).getCode());
						getLifeImage(supportsBeans.get(0).getCode());
						getLifeSlide(supportsBeans.get(0).getCode());
						
					}
					
					currentSupportsBean.setSupportsBeans(supportsBeans);
					currentSupportsBeans.add(currentSupportsBean);

					application.setCurrentSupportsBeans(currentSupportsBeans);

				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Set outside the try, so a parse failure here still counts as done.
				isgetlocation = true;				
				break;
			case GET_CAR_INFO:
				// Catches every Exception, so malformed car data leaves isgetcar false without
				// stopping the handler.
				try {
					JSONArray jsonArray = jObject.getJSONArray("cars");

					List<CarBean> carBeans = new ArrayList<CarBean>();

					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObject = (JSONObject) jsonArray.get(i);

						int id = jsonObject.getInt("id");
						String brand = jsonObject.getString("brand");
						String num = jsonObject.getString("number");
						String color = jsonObject.getString("color");
						int if_default = jsonObject.getInt("if_default");

						CarBean carBean = new CarBean(id, brand, num, color,
								if_default);
						carBeans.add(carBean);
					}

					application.setCarBeans(carBeans);
					isgetcar = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case GET_ADDRESS:
				try {
					JSONArray jsonArray = jObject.getJSONArray("addresses");

					List<AddressBean> list = new ArrayList<AddressBean>();

					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObject = (JSONObject) jsonArray.get(i);
						int id = jsonObject.getInt("id");
						String position = jsonObject.getString("position");
						String province = jsonObject.getString("province");
						// This local city shadows the located-city field; address data never
						// changes the city used for region matching.
						String city = jsonObject.getString("city");
						String address = jsonObject.getString("address");
						String addressDetail = jsonObject
								.getString("address_detail");
						int if_default = jsonObject.getInt("if_default");

						AddressBean addressBean = new AddressBean(id,
								position, province, city, address,
								addressDetail, if_default);
						list.add(addressBean);
					}

					application.setAddressBeans(list);
					isgetaddress = true;
				} catch (Exception e) {
					e.printStackTrace();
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
							JSONObject jsonObject = (JSONObject) slideList
									.opt(i);
							slidesBean.setId(jsonObject.getInt("id"));
							slidesBean.setName(jsonObject.getString("name"));
							slidesBean
									.setImages(jsonObject.getString("image"));
							slidesBean.setBackground(jsonObject
									.getString("background"));
							slidesBean.setClick_event(jsonObject.getString("click_event"));
							slidesBean.setSort_no(jsonObject.getInt("sort_no"));

							lifeslidesBeans.add(slidesBean);
						}
						Collections.sort(lifeslidesBeans, new SlideSortComparator());
						application.setLifeSlidesBeans(lifeslidesBeans);
						getSlide=true;
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				case GETLIFEIMG:
					if (fruitBeans != null) {
						fruitBeans.clear();
					} else {
						fruitBeans = new ArrayList<FruitBean>();
					}
					try {
						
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
							// The price string is parsed as a double and truncated; for example
							// "12.8" becomes 12.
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
						// Items are ordered by ascending sort_no before being attached to the
						// FruitBean.
						Collections.sort(fruitItemBeans, new LifeSortComparator());
						fruitBean.setFruitItemBeans(fruitItemBeans);
						fruitBeans.add(fruitBean);
						
						application.setFruitBeans(fruitBeans);
						getLife=true;
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
			}
			// Runs after every response. The first pass after the slides response reveals
			// flashview and logs the elapsed time.
			if (isgetslide) {
				if (flashview.getVisibility() != View.VISIBLE) {
					flashview.setVisibility(View.VISIBLE);
					flashview.startAnimation(bottomPushInAnimation);
					long times = System.currentTimeMillis() - time;
					System.out.println("longtime:" + times);
				}

				// Navigation starts only when every preload flag is true, whichever response
				// arrives last.
				if (isslide && isserver && isgetaddress && isgetcar
						&& isgetlocation && getSlide && getLife) {
					new Thread() {
						@Override
						public void run() {
							try {
								// Waits on a background thread until the main thread has made
								// flashview visible.
								while (flashview.getVisibility() != View.VISIBLE) {
									sleep(100);
								}
							} catch (InterruptedException e) {
								e.printStackTrace();
							} finally {
								if (jumpGuid) {
									nextIntent = new Intent(
											SplashyView.this,
											GuideView.class);
								} else {
									nextIntent = new Intent(
											SplashyView.this,
											MainActivity.class);
									Bundle bundle=new Bundle();
									Intent launchIntent=getIntent();
									// Bundle.getInt returns 0 for a missing key, so order_id is
									// forwarded only when the launch intent carried a nonzero
									// value.
									if (launchIntent.getExtras()!=null) {
										int orderId=launchIntent.getExtras().getInt("order_id");
										if (orderId!=0) {
											nextIntent.putExtra("order_id", launchIntent.getExtras().getInt("order_id"));
										}
									}
									// The splash image URL goes to MainActivity under "imageUrl";
									// the guide path does not receive it.
									bundle.putSerializable("imageUrl", imageUrl);
									nextIntent.putExtras(bundle);
								}

								Timer timer = new Timer();
								TimerTask tast = new TimerTask() {
									@Override
									public void run() {
										startActivity(nextIntent);
										SplashyView.this.finish();
									}
								};
								// Starts the next screen and finishes this one 2000 ms after the
								// gate opens.
								timer.schedule(tast, 2000);
							}
						}
					}.start();

				}

			}

		}

	};
	
	/**
	 * Orders by ascending sort_no using the difference of the two values; for example 3 and 5 give
	 * -2, so 3 comes first.
	 */
	public class SortComparator implements Comparator<ServicesBean>{
    	@Override
		public int compare(ServicesBean lhs, ServicesBean rhs) {
			return lhs.getSort_no()-rhs.getSort_no();
		}
    }
	
	/**
	 * Same ascending sort_no ordering, applied to life slides.
	 */
	public class SlideSortComparator implements Comparator<LifeSlidesBean>{

    	@Override
		public int compare(LifeSlidesBean lhs, LifeSlidesBean rhs) {
			return lhs.getSort_no()-rhs.getSort_no();
		}
    }
	
    /**
     * Same ascending sort_no ordering, applied to life items.
     */
    public class LifeSortComparator implements Comparator<FruitItemBean>{

    	@Override
		public int compare(FruitItemBean lhs, FruitItemBean rhs) {
			return lhs.getSort_no()-rhs.getSort_no();
		}
    }
    /**
     * Its response fills the life slides and sets getSlide.
     */
    private void getLifeSlide(String code){
    	String url="https://api.service.example/life/slides?region="+code;
    	new HttpConnectionUtils(mhandler, GETLIFESLIDE).get(url,
				appPrefs.getString(TOKEN, null));
    }
    /**
     * Its response fills the life items and sets getLife.
     */
    private void getLifeImage(String code){
    	String url="https://api.service.example/lives?region="+code;
    	new HttpConnectionUtils(mhandler, GETLIFEIMG).get(url,
				appPrefs.getString(TOKEN, null));
    }
    //UUID统一标识码的方法
	public String getMyUUID(){

	    // Builds a device identifier from the hash codes of the device ID, SIM serial and
	    // ANDROID_ID; the same inputs always give the same UUID.
	    TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
	    // Prefixing "" turns a null result into the string "null", so hashCode is never called on
	    // null.
	    String tmDevice = "" + tm.getDeviceId();
	    String tmSerial = "" + tm.getSimSerialNumber();
	    String androidId = "" + Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID);
	    // The ANDROID_ID hash forms the high 64 bits; the device ID hash shifted left 32 bits,
	    // OR-ed with the SIM serial hash, forms the low 64 bits.
	    UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());
	    return deviceUuid.toString();
	}
	/**
	 * Started from the services response after sorting, so index 0 is the service with the lowest
	 * sort_no.
	 */
	Runnable runnable=new Runnable()  
    {  
        @Override  
        public void run() {  
        	if (servicesBeans.size()>0) {
        		imageLoader.getBitmapHeight(servicesBeans.get(0).getSlide_image());	
			}
        }};
}
