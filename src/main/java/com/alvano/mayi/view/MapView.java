/*
 * Lets the user choose a service address on a Baidu map and then either save it to the server or
 * hand it straight back to the calling screen. onCreate builds the toolbar, the map fragment, a
 * GeoCoder and a PoiSearch; initMap polls until the map exists and then starts the location
 * client, whose first fix centres the map and reverse-geocodes it. Each reverse-geocode result
 * fills the address field and the nearby list, typing runs a city POI search into the second list,
 * and picking from either list or dragging the map moves the single marker. The fields name,
 * location, longitude and latitude carry the current choice to the confirm menu item, while
 * skipNextTextChange and isSearchto coordinate programmatic text updates with the search
 * callbacks. Saving chains three requests: add the address, mark it default, reload the user's
 * address list, then finish.
 */
package com.alvano.mayi.view;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BaiduMapOptions;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.SupportMapFragment;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiCitySearchOption;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.alvano.mayi.R;
import com.alvano.mayi.adapter.NearByAdapter;
import com.alvano.mayi.application.AntApplication;
import com.alvano.mayi.bean.AddressBean;
import com.alvano.mayi.bean.NearbyBean;
import com.alvano.mayi.tools.HttpConnectionUtils;
import com.alvano.mayi.tools.HttpHandler;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Receives both reverse-geocode results (registered on mSearch) and POI search results (registered
 * on mPoiSearch) in onCreate.
 */
public class MapView extends ActionBarActivity implements OnGetGeoCoderResultListener, OnGetPoiSearchResultListener{
    SupportMapFragment mapFragment;
	LocationClient mLocClient;
	/**
	 * Request codes given to HttpConnectionUtils and handed back as number in httpHandler.succeed;
	 * a save runs ADD_ADDRESS, then ALTER_ADDRESS, then GET_ADDRESS.
	 */
	private final static int GET_ADDRESS = 1;
	private final static int ADD_ADDRESS = 3;
	private final static int ALTER_ADDRESS = 4;
	/**
	 * Registered with mLocClient only once the map is ready, inside initMap's polling runnable.
	 */
	public MyLocationListenner myListener = new MyLocationListenner();
	private EditText address;
	private EditText detailEdit;
	private ListView nearbyList;
	private ListView search;
	private AntApplication application;
	/**
	 * Stored longitude first: a point at longitude 116.4 and latitude 39.9 becomes "116.4,39.9".
	 * Set by list picks and map drags, then sent as the saved position.
	 */
	private String location;
	/**
	 * province and city come only from location fixes, never from picks, and are overwritten on
	 * every fix.
	 */
	private String province;
	private String city;
	private String addressDetail;
	/**
	 * Place name used for saving; stays null until a reverse-geocode result or a list pick sets
	 * it, and confirm branches on that.
	 */
	private String name;
	/**
	 * longitude and latitude follow the latest pick or reverse-geocode result and are returned as
	 * extras in move_line mode.
	 */
	private double longitude;
	private double latitude;
	/**
	 * Set just before each programmatic setText on the address field so the TextWatcher skips that
	 * one change instead of starting a POI search; the next onTextChanged clears it.
	 */
	private boolean skipNextTextChange = false;
	private PoiSearch mPoiSearch = null;


	
	private final String ANT_NAME = "ant";						//默认名
	private final String CITY_NAME = "city";
	/**
	 * Holds the city used to scope keyword searches and the auth token sent with every request.
	 */
	private SharedPreferences appPrefs = null;
	private boolean isSearchto = false;							//是否由搜索结果定位
	private final String TOKEN = "token";
    /**
     * From the "move_line" extra; 0 saves to the server, any other value returns the choice to the
     * caller with no network call.
     */
    private int isMoveLine = 0;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_baidumap);
        // Keeps the keyboard hidden when the screen opens even though an EditText exists.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.mipmap.ic_menu_back);
        toolbar.setTitle(R.string.server_address);
        toolbar.setTitleTextColor(Color.parseColor("#ffffff"));
        
        setSupportActionBar(toolbar);
        
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        isMoveLine = getIntent().getIntExtra("move_line", 0);
		// Runs before mSearch is created, which is fine because the map runnable fires on the main
		// thread at least 500 ms later, after onCreate has finished and mSearch is set.
		initMap();
		application = (AntApplication)getApplication();
		appPrefs = getSharedPreferences(ANT_NAME,Context.MODE_PRIVATE);
        mPoiSearch = PoiSearch.newInstance();
        // Results arrive in onGetPoiResult.
        mPoiSearch.setOnGetPoiSearchResultListener(this);
		address = (EditText) findViewById(R.id.address);
		search = (ListView) findViewById(R.id.search);
		search_top = (LinearLayout) findViewById(R.id.search_top);
		search_bottom = (LinearLayout) findViewById(R.id.search_bottom);
		//对地址进行定位
		mSearch = GeoCoder.newInstance();
		mSearch.setOnGetGeoCodeResultListener(this);
		
		nearbyList = (ListView) findViewById(R.id.nearby);
		detailEdit = (EditText) findViewById(R.id.home);
		// Picking a keyword-search result moves the marker there and reverse-geocodes it to
		// refresh the nearby list.
		search.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The setText below fires onTextChanged; without the flag it would start a new
				// search for the chosen address.
				skipNextTextChange = true;
				NearbyBean nearbyBean = searchBeans.get(position);
				address.setText(nearbyBean.getAddress());
				// Search entries store their address as the name, whereas nearby picks use the
				// place name.
				name = nearbyBean.getAddress();
				location = nearbyBean.getLocation().longitude + "," + nearbyBean.getLocation().latitude;
				longitude = nearbyBean.getLocation().longitude;
				latitude = nearbyBean.getLocation().latitude;
				// Collapses the result list and shows the top panel again.
				search_top.setVisibility(View.VISIBLE);
				search_bottom.setVisibility(View.GONE);
				
				// clear drops the old marker so only the chosen point stays marked.
				mBaiduMap.clear();
				mBaiduMap
						.addOverlay(new MarkerOptions()
								.position(nearbyBean.getLocation())
								.icon(BitmapDescriptorFactory
										.fromResource(R.mipmap.icon_gcoding)));
				mBaiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(nearbyBean.getLocation()));
				
				LatLng ll = new LatLng(nearbyBean.getLocation().latitude, nearbyBean.getLocation().longitude);
				// Zooms two levels below the map maximum; with a maximum of 21 this animates to
				// level 19.
				MapStatusUpdate u = MapStatusUpdateFactory
						.newLatLngZoom(ll, mBaiduMap.getMaxZoomLevel() - 2);
				mBaiduMap.animateMapStatus(u);
				
				// Tells onGetReverseGeoCodeResult not to overwrite the field and name with the
				// geocoded address; it still updates coordinates and the nearby list.
				isSearchto = true;
	    		LatLng ptCenter = new LatLng(nearbyBean.getLocation().latitude, nearbyBean.getLocation().longitude);
				mSearch.reverseGeoCode(new ReverseGeoCodeOption()
						.location(ptCenter));
				
				address.clearFocus();
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				// Hides the keyboard so the map and the detail field are visible again.
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0); 

				detailEdit.requestFocus();
			}
		});
		// Picking a nearby place moves the marker but does not reverse-geocode, so the nearby list
		// and isSearchto stay as they are.
		nearbyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				skipNextTextChange = true;
				NearbyBean nearbyBean = nearbyBeans.get(position);
				address.setText(nearbyBean.getName());
				location = nearbyBean.getLocation().longitude + "," + nearbyBean.getLocation().latitude;
				longitude = nearbyBean.getLocation().longitude;
				latitude = nearbyBean.getLocation().latitude;
				name = nearbyBean.getName();
				
				mBaiduMap.clear();
				mBaiduMap
						.addOverlay(new MarkerOptions()
								.position(nearbyBean.getLocation())
								.icon(BitmapDescriptorFactory
										.fromResource(R.mipmap.icon_gcoding)));
				mBaiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(nearbyBean.getLocation()));
				
				LatLng ll = new LatLng(nearbyBean.getLocation().latitude, nearbyBean.getLocation().longitude);
				MapStatusUpdate u = MapStatusUpdateFactory
						.newLatLngZoom(ll, mBaiduMap.getMaxZoomLevel() - 2);
				mBaiduMap.animateMapStatus(u);
				
				address.clearFocus();
				detailEdit.requestFocus();
			}
		});


		// An emptied field shows the top panel; any other user edit searches the stored city for
		// the typed text.
		address.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (skipNextTextChange) {
					skipNextTextChange = false;
				} else {
					if ("".equals(address.getText().toString())) {
						search_top.setVisibility(View.VISIBLE);
						search_bottom.setVisibility(View.GONE);
					} else {
						// Without a stored city no search runs and the result list keeps its
						// previous contents.
						if(appPrefs.getString(CITY_NAME, null) != null)
							mPoiSearch.searchInCity((new PoiCitySearchOption()).city(appPrefs.getString(CITY_NAME, null))
									.keyword(address.getText().toString()));
					}
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

	}
	
	/**
	 * Adds the map fragment, then polls every 500 ms on the main thread until its BaiduMap exists,
	 * and only then turns on the location layer and starts locating.
	 */
	private void initMap(){
		// 创建地图Fragment
		BaiduMapOptions bo = new BaiduMapOptions().compassEnabled(false).zoomControlsEnabled(false);
		mapFragment = SupportMapFragment.newInstance(bo);
		FragmentManager manager = getSupportFragmentManager();
		// The transaction commits asynchronously, so getBaiduMap can return null at first, which
		// is why the runnable retries.
		manager.beginTransaction().add(R.id.map1, mapFragment, "map_fragment").commit();
		//异步获取BaiduMap
	    final Handler handler = new Handler();
	    Runnable rn = new Runnable() {
			@Override
			public void run() {
		        // 页面已关闭：不再重试
		        if (isFinishing()) {
		            return;
		        }
		        mBaiduMap = mapFragment.getBaiduMap();
		        if (mBaiduMap != null) {
		            // Drops any retry still queued on this handler so the location client is
		            // created only once.
		            handler.removeCallbacksAndMessages(null);
		         // 开启定位图层
		    		mBaiduMap.setMyLocationEnabled(true);
		    		// 定位初始化
		    		mLocClient = new LocationClient(MapView.this);
		    		mLocClient.registerLocationListener(myListener);
		    		LocationClientOption option = new LocationClientOption();
		    		option.setOpenGps(true);// 打开gps
		    		// Requests Baidu's bd09ll latitude/longitude coordinates, the system the map
		    		// displays in.
		    		option.setCoorType("bd09ll"); // 设置坐标类型
		    		option.setIsNeedAddress(true);
		    		mLocClient.setLocOption(option);
		    		// From here fixes arrive in MyLocationListenner.onReceiveLocation.
		    		mLocClient.start();
		        }else {
		            //未获取到BaiduMap对象，延迟500毫秒再去尝试
		            handler.postDelayed(this, 500);
		        }
			}
	    };
	    // First attempt 500 ms after setup.
	    handler.postDelayed(rn, 500);
	}
	
	// 定位数据
	public class MyLocationListenner implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location == null)
				return;
			// Updated on every fix, even after the first, so a save uses the device's current
			// province and city rather than those of the picked point.
			province = location.getProvince();
			city = location.getCity();
			MyLocationData locData = new MyLocationData.Builder()
					.accuracy(location.getRadius())
					.direction(100).latitude(location.getLatitude())
					.longitude(location.getLongitude()).build();
			// A latitude of Double.MIN_VALUE is treated as a failed fix and only shows a toast
			// asking the user to allow location.
			if (location.getLatitude() == Double.MIN_VALUE) {
				Toast.makeText(MapView.this, "定位失败，请确认定位权限为允许后重试", Toast.LENGTH_LONG).show();
			} else {
				// Only the first good fix centres the map, shows the my-location dot,
				// reverse-geocodes and installs the touch listener; isFirstLoc stops repeats.
				if (isFirstLoc) {
		    		LatLng ptCenter = new LatLng(location.getLatitude(), location.getLongitude());
					mSearch.reverseGeoCode(new ReverseGeoCodeOption()
							.location(ptCenter));
					mBaiduMap.setMyLocationData(locData);
					isFirstLoc = false;
					LatLng ll = new LatLng(location.getLatitude(), location.getLongitude());
					MapStatusUpdate u = MapStatusUpdateFactory
							.newLatLngZoom(ll, mBaiduMap.getMaxZoomLevel() - 3);
					mBaiduMap.animateMapStatus(u);
					mBaiduMap.setOnMapTouchListener(new BaiduMap.OnMapTouchListener() {
						
						@Override
						public void onTouch(MotionEvent motionEvent) {
							
							// On finger release the map centre becomes the chosen point, so a drag
							// picks whatever lies under the centre.
							if(motionEvent.getAction()==MotionEvent.ACTION_UP)
							{
								currentPt = mBaiduMap.getMapStatus().target;
								updateMapState();
								}
						}
					});
					
				}
			}
		}
	}
	private BaiduMap mBaiduMap;
	private LatLng currentPt;
	boolean isFirstLoc = true; // 是否首次定位
	/**
	 * Reverse geocoder shared by the first fix, map drags and search picks; results come back to
	 * onGetReverseGeoCodeResult.
	 */
	GeoCoder mSearch = null; // 搜索模块
	private NearByAdapter adapter;
	/**
	 * Filled by each reverse-geocode result and read by position when a nearby row is tapped, so
	 * it must match the list's adapter.
	 */
	private List<NearbyBean> nearbyBeans = new ArrayList<>();
	private LinearLayout search_top;
	private LinearLayout search_bottom;
	/**
	 * Filled by each successful POI search and read by position when a search row is tapped.
	 */
	private List<NearbyBean> searchBeans = new ArrayList<>();
	/**
	 * Marks currentPt, records it as the chosen location and asks for its address and nearby
	 * places.
	 */
	private void updateMapState() {
		mBaiduMap.clear();
		mBaiduMap
				.addOverlay(new MarkerOptions()
						.position(currentPt)
						.icon(BitmapDescriptorFactory
								.fromResource(R.mipmap.icon_gcoding)));
		mBaiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(currentPt));
		
		// A point picked on the map should show its geocoded address in the field, so this resets
		// the flag a search pick may have set. The point is also the position saved with it.
		isSearchto = false;
		location = currentPt.longitude + "," + currentPt.latitude;

		LatLng ptCenter = new LatLng(currentPt.latitude, currentPt.longitude);
		mSearch.reverseGeoCode(new ReverseGeoCodeOption().location(ptCenter));
	}
	/**
	 * Left empty: only reverse geocoding is requested from mSearch.
	 */
	@Override
	public void onGetGeoCodeResult(GeoCodeResult result) {
		
	}

	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
		// Any error or null result only shows a not-found toast, leaving field, name and list
		// unchanged.
		if (result != null && result.error == SearchResult.ERRORNO.NO_ERROR) {
			// Coordinates always follow the geocoded point, even when isSearchto keeps the search
			// address text.
			longitude = result.getLocation().longitude;
			latitude = result.getLocation().latitude;
			// skipNextTextChange covers the setText below. After a search pick the field and name keep the
			// search address.
			if (!isSearchto) {
				skipNextTextChange = true;
				address.setText(result.getAddress());
				address.setHint(result.getAddress());
				name = result.getAddress();
			}
			
			List<PoiInfo> res = result.getPoiList();
			// Cleared even when the POI list is null, so an empty result empties the nearby list
			// instead of keeping old places.
			nearbyBeans.clear();
			if(res != null){
                for (int i = 0; i < res.size(); i++) {
                    NearbyBean nearbyBean = new NearbyBean();
                    nearbyBean.setName(res.get(i).name);
                    nearbyBean.setAddress(res.get(i).address);
                    nearbyBean.setLocation(res.get(i).location);
                    nearbyBeans.add(nearbyBean);
                }
            }
			// A fresh adapter each time binds the list to the refilled nearbyBeans.
			adapter = new NearByAdapter(MapView.this, nearbyBeans);
			nearbyList.setAdapter(adapter);
		} else {
			Toast.makeText(MapView.this, "抱歉，未能找到结果", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only a NO_ERROR result changes the screen; null, not-found and every other error return and
	 * leave the search list as it was.
	 */
	@Override
	public void onGetPoiResult(PoiResult result) {
		if (result == null
				|| result.error == SearchResult.ERRORNO.RESULT_NOT_FOUND) {
			return;
		}
		if (result != null && result.error != SearchResult.ERRORNO.RESULT_NOT_FOUND && result.error != SearchResult.ERRORNO.NO_ERROR) {
			return;
		}
		if (result.error == SearchResult.ERRORNO.NO_ERROR) {
			if (result.getAllPoi().size() > 0) {
				search_top.setVisibility(View.GONE);
				search_bottom.setVisibility(View.VISIBLE);
				// searchBeans is refilled before the field check below, so it can hold results the
				// list does not show.
				searchBeans.clear();
				List<PoiInfo> info = result.getAllPoi();
				for (int i = 0; i < info.size(); i++) {
					NearbyBean nearbyBean = new NearbyBean();
					nearbyBean.setName(info.get(i).name);
					nearbyBean.setAddress(info.get(i).address);
					nearbyBean.setLocation(info.get(i).location);
					searchBeans.add(nearbyBean);
				}
				
				// The user may have emptied the field while this search was in flight; then the
				// results stay hidden.
				if ("".equals(address.getText().toString())) {
					search_top.setVisibility(View.VISIBLE);
					search_bottom.setVisibility(View.GONE);
				} else {
					adapter = new NearByAdapter(MapView.this, searchBeans);
					search.setAdapter(adapter);
				}
			} else {
				search_top.setVisibility(View.VISIBLE);
				search_bottom.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Shows the place's name and address, or a not-found message, as a short toast.
	 */
	@Override
	public void onGetPoiDetailResult(PoiDetailResult result) {
		if (result.error != SearchResult.ERRORNO.NO_ERROR) {
			Toast.makeText(MapView.this, "抱歉，未找到结果", Toast.LENGTH_SHORT)
					.show();
		} else {
			Toast.makeText(MapView.this,
					result.getName() + ": " + result.getAddress(),
					Toast.LENGTH_SHORT).show();
		}
	}

	
    @Override
    protected void onDestroy() {
    	// Releases both search objects; the location client is stopped only if the map became
    	// ready and created it.
    	mPoiSearch.destroy();
        mSearch.destroy();
		// 地图尚未加载完成时定位客户端还未创建
		if (mLocClient != null) {
			mLocClient.stop();
		}
        super.onDestroy();
    }

    /**
     * Handles successful responses; number is the request code the call was made with and picks
     * the step of the save chain.
     */
    private Handler httpHandler = new HttpHandler(this){
		@Override
		protected void succeed(JSONObject jObject, int number) {
			super.succeed(jObject, number);
            switch (number){
                case GET_ADDRESS:
                    try {
                        // Turns each entry of "addresses" into an AddressBean, stores the whole
                        // list in the application object and closes the screen; a parse error only
                        // logs, leaving the screen open.
                        JSONArray jsonArray = jObject.getJSONArray("addresses");
                        List<AddressBean> addressBeans = new ArrayList<AddressBean>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                            int id = jsonObject.getInt("id");
                            String position = jsonObject.getString("position");
                            String province = jsonObject.getString("province");
                            String city = jsonObject.getString("city");
                            String address = jsonObject.getString("address");
                            String addressDetail = jsonObject.getString("address_detail");
                            int if_default = jsonObject.getInt("if_default");
                            AddressBean addressBean = new AddressBean(id, position, province, city, address, addressDetail, if_default);
                            addressBeans.add(addressBean);
                        }
                        application.setAddressBeans(addressBeans);

                        finish();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case ADD_ADDRESS:
                    try {
                        // The server returns the new address id, which names the address to mark
                        // default next.
                        int id = jObject.getInt("id");
                        Intent intent = new Intent();
                        intent.putExtra("position", location);
                        intent.putExtra("province", province);
                        intent.putExtra("city", city);
                        intent.putExtra("address_detail", addressDetail);
                        intent.putExtra("address1", name);
                        intent.putExtra("id", id);
                        // Name and detail are joined with no separator: "Central Plaza" and "Room
                        // 5" give "Central PlazaRoom 5".
                        intent.putExtra("address", name + detailEdit.getText().toString());
                        // The result is set before the default request, so the caller gets it once
                        // the chain finishes the screen.
                        setResult(1, intent);
                        String urlString = "https://api.homeservice.example/app/users/" + SplashyView.uuid + "/addresses/" + id + "/default";
                        HttpConnectionUtils connectionUtils = new HttpConnectionUtils(httpHandler, ALTER_ADDRESS);
                        // An empty PUT marks the new address as the default.
                        connectionUtils.put(urlString, null, appPrefs.getString(TOKEN, null));
                    } catch (Exception e) {
                        e.printStackTrace();
                        // 保存失败：确定键重新可用，可以再试
                        Toast.makeText(MapView.this, "地址保存失败，请重试", Toast.LENGTH_LONG).show();
                        invalidateOptionsMenu();
                    }
                    break;
                case ALTER_ADDRESS:
                    // After the default is set, reloads the user's addresses; GET_ADDRESS stores
                    // them and finishes.
                    String urlString = "https://api.homeservice.example/app/users/" + SplashyView.uuid + "/addresses";
                    HttpConnectionUtils connectionUtils = new HttpConnectionUtils(httpHandler, GET_ADDRESS);
                    connectionUtils.get(urlString, appPrefs.getString(TOKEN, null));
                    break;
            }
		}
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_map, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Up navigation closes the screen; confirm checks the input and saves or returns the chosen
     * address.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id){
            case android.R.id.home:
                finish();
                break;
            case R.id.confirm:
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the keyboard before any toast or finish.
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);

                addressDetail = detailEdit.getText().toString();
                // With a name from the map or a list it is used; otherwise the text typed in the
                // address field stands in.
                if(name != null){
					if(!"".equals(addressDetail)){
                        // Accepts at most 99 characters; a detail of exactly 100 is rejected.
                        if(addressDetail.length()<100)
                        {
                            if(isMoveLine==0)
                            {
                                try {
                                    JSONObject jsonObject = new JSONObject();
                                    jsonObject.put("province", province);
                                    // location is set by picking from one of the two lists or by
                                    // a map drag. After a first fix alone it is null, and
                                    // JSONObject.put then leaves "position" out.
                                    jsonObject.put("position", location);
                                    jsonObject.put("city", city);
                                    jsonObject.put("address", name);
                                    jsonObject.put("address_detail", addressDetail);
                                    HttpEntity httpEntity = new StringEntity(jsonObject.toString(), "utf-8");
                                    String urlString = "https://api.homeservice.example/app/users/" + SplashyView.uuid + "/addresses";
                                    HttpConnectionUtils connectionUtils = new HttpConnectionUtils(httpHandler, ADD_ADDRESS);
                                    connectionUtils.post(urlString, httpEntity, appPrefs.getString(TOKEN, null));
                                    // Blocks a second save while this one runs; only a failed add
                                    // response re-enables it through invalidateOptionsMenu.
                                    item.setEnabled(false);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }else{
                                // move_line mode returns coordinates, the joined address and an
                                // AddressBean with id 0 and default flag 0, with no network call.
                                Intent intent = new Intent();
                                intent.putExtra("longitude", longitude);
                                intent.putExtra("latitude", latitude);
                                intent.putExtra("address", name + detailEdit.getText().toString());
                                AddressBean addressBean = new AddressBean(0, location, province, city, name, addressDetail, 0);
                                intent.putExtra("addressBean", addressBean);
                                setResult(1, intent);
                                finish();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, "详细地址长度小于100", Toast.LENGTH_LONG).show();
                        }
					} else {
						Toast.makeText(this, "请完善详细地址", Toast.LENGTH_LONG).show();
					}
                }else {
                    // Fallback when nothing was picked or geocoded: the typed text becomes the
                    // address name.
                    String nameString = address.getText().toString();
					if(!nameString.equals("")&&nameString.length()>0){
						if(!"".equals(addressDetail)){
                            if(addressDetail.length()<100)
                            {
                                if(isMoveLine==0)
                                {
                                    try {
                                        JSONObject jsonObject = new JSONObject();
                                        jsonObject.put("province", province);
                                        jsonObject.put("position", location);
                                        jsonObject.put("city", city);
                                        jsonObject.put("address", nameString);
                                        jsonObject.put("address_detail", addressDetail);
                                        // Stored so the ADD_ADDRESS handler can put the typed name
                                        // into the result.
                                        name = nameString;
                                        HttpEntity httpEntity = new StringEntity(jsonObject.toString(), "utf-8");
                                        String urlString = "https://api.homeservice.example/app/users/" + SplashyView.uuid + "/addresses";
                                        HttpConnectionUtils connectionUtils = new HttpConnectionUtils(httpHandler, ADD_ADDRESS);
                                        connectionUtils.post(urlString, httpEntity, appPrefs.getString(TOKEN, null));
                                        item.setEnabled(false);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }else{
                                    Intent intent = new Intent();
                                    intent.putExtra("longitude", longitude);
                                    intent.putExtra("latitude", latitude);
                                    intent.putExtra("address", nameString + detailEdit.getText().toString());
                                    // Same result as the named branch, built from the typed text
                                    // instead of name.
                                    AddressBean addressBean = new AddressBean(0, location, province, city, nameString, addressDetail, 0);
                                    intent.putExtra("addressBean", addressBean);
                                    setResult(1, intent);
                                    finish();
                                }
                            }
                            else
                            {
                                Toast.makeText(this, "详细地址长度小于100", Toast.LENGTH_LONG).show();
                            }
							
						} else {
							Toast.makeText(this, "请完善详细地址", Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, "请输入您的地址", Toast.LENGTH_LONG).show();
					}
                }
                break;
            default:
                break;
        }
        
        // Every item, handled or not, is also passed to the superclass.
        return super.onOptionsItemSelected(item);
    }
	
}
