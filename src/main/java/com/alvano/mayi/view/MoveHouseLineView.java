/*
 * Lets the user pick a start and an end address on a separate map screen, plans a driving route
 * between them, draws it on an embedded map and hands the distance back to the caller. onCreate
 * adds the map fragment and a polling task that starts continuous location once the map exists.
 * The two address rows launch MapView for a result, and onActivityResult stores each picked point
 * as a PlanNode. Once both addresses are known, each new pick starts a driving search whose
 * listener updates the distance and the route overlay. The confirm menu item returns the distance,
 * both address strings and the end AddressBean with result code 1.
 */
package com.alvano.mayi.view;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BaiduMapOptions;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.SupportMapFragment;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.overlayutil.DrivingRouteOverlay;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.route.DrivingRouteLine;
import com.baidu.mapapi.search.route.DrivingRoutePlanOption;
import com.baidu.mapapi.search.route.DrivingRouteResult;
import com.baidu.mapapi.search.route.OnGetRoutePlanResultListener;
import com.baidu.mapapi.search.route.PlanNode;
import com.baidu.mapapi.search.route.RoutePlanSearch;
import com.baidu.mapapi.search.route.TransitRouteResult;
import com.baidu.mapapi.search.route.WalkingRouteResult;
import com.alvano.mayi.R;
import com.alvano.mayi.bean.AddressBean;

public class MoveHouseLineView extends ActionBarActivity{

    /**
     * Request codes that tell onActivityResult whether a returned point is the start (1) or the
     * end (2).
     */
    private final static int START_REQUEST = 1;
    private final static int END_REQUEST = 2;

    private TextView addressStart;
    private TextView addressEnd;
    private TextView jouyney ;

    /**
     * Set only from the end-address result and returned unchanged on confirm; stays null until an
     * end is picked.
     */
    private AddressBean addressBean;

    /**
     * Null until the polling task in initMap finds the fragment's map; the location and route
     * listeners both draw on it.
     */
    private BaiduMap mBaiduMap;
    public MyLocationListenner myListener = new MyLocationListenner();
    SupportMapFragment map;

    /**
     * Cleared after the first fix so only that fix centres the map; the fixes that follow every
     * second change nothing.
     */
    boolean isFirstLoc = true;// 是否首次定位
    LocationClient mLocClient;


    private RoutePlanSearch mRoutePlanSearch = null;

    private PlanNode startNode;
    private PlanNode endNode;
    /**
     * Driving distance in kilometres from the latest successful route search; 0.0 until one
     * succeeds, and that value is what confirm returns.
     */
    private double distance;

    /**
     * Address texts from the two picks; both being non-null is the condition for starting a route
     * search.
     */
    private String start = null;
    private String end = null;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.move_house_line_layout);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.server_address);
        toolbar.setNavigationIcon(R.mipmap.ic_menu_back);
        toolbar.setTitleTextColor(Color.parseColor("#ffffff"));
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar!=null){
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        initMap();

        //初始化路线规划
        mRoutePlanSearch = RoutePlanSearch.newInstance();

        // Results of drivingSearch arrive only through this listener, so it must be attached
        // before onActivityResult can start a search.
        mRoutePlanSearch.setOnGetRoutePlanResultListener(new MyGetRoutePlanResultListener());


        addressStart = (TextView)findViewById(R.id.address_start);
        addressEnd = (TextView)findViewById(R.id.address_end);
        jouyney = (TextView)findViewById(R.id.journey);
        LinearLayout startLayout = (LinearLayout)findViewById(R.id.location);
        LinearLayout endLayout = (LinearLayout)findViewById(R.id.end_layout);

        // start address event
        startLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MoveHouseLineView.this, MapView.class);
                //start map view by 0
                intent.putExtra("mark", 0);
                // Both rows send move_line 1; only mark tells MapView which end it is choosing.
                intent.putExtra("move_line", 1);
                startActivityForResult(intent, START_REQUEST);
            }
        });

        // end address event
        endLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MoveHouseLineView.this, MapView.class);
                intent.putExtra("move_line", 1);
                //start map view by 1
                intent.putExtra("mark", 1);
                startActivityForResult(intent, END_REQUEST);
            }
        });
    }

    private void initMap(){
        BaiduMapOptions bo = new BaiduMapOptions()
                .compassEnabled(false)
                .zoomControlsEnabled(false);

        // The fragment creates its map after the transaction commits and its view is built, so
        // getBaiduMap cannot be used right after this.
        map = SupportMapFragment.newInstance(bo);
        FragmentManager manager = getSupportFragmentManager();
        manager.beginTransaction().add(R.id.map1, map, "map_fragment").commit();
        final Handler handler = new Handler();

        // poll until the map fragment has created its map, then start locating
        Runnable rn = new Runnable() {
            @Override
            public void run() {
                // 页面已关闭：不再轮询
                if (isFinishing()) {
                    return;
                }
                mBaiduMap = map.getBaiduMap();
                if (mBaiduMap != null) {

                    // Drops any other pending posts on this handler so no second location client
                    // gets started.
                    handler.removeCallbacksAndMessages(null);
                    mBaiduMap.setMyLocationEnabled(true);
                    mLocClient = new LocationClient(MoveHouseLineView.this);
                    mLocClient.registerLocationListener(myListener);
                    LocationClientOption option = new LocationClientOption();
                    option.setOpenGps(true);// 打开gps
                    option.setCoorType("bd09ll"); // 设置坐标类型
                    option.setIsNeedAddress(true);
                    // Asks for a fix about every 1000 ms; the client keeps running until onDestroy
                    // stops it.
                    option.setScanSpan(1000);
                    mLocClient.setLocOption(option);
                    mLocClient.start();


                } else {
                    // Map not ready yet: retry in 500 ms, repeating until it exists or the
                    // activity is finishing.
                    handler.postDelayed(this, 500);
                }
            }

        };
        handler.postDelayed(rn, 500);
    }

    @Override
    protected void onDestroy() {
        // The client exists only if polling reached a ready map, so it may still be null here.
        if (mLocClient != null) {
            mLocClient.stop();
        }
        mRoutePlanSearch.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_map, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch(id){
            case android.R.id.home:
                finish();
                break;
            case R.id.confirm:
                // Both address labels must hold text; the result uses code 1, the same code this
                // screen expects back from MapView.
                if(!"".equals(addressEnd.getText().toString()) && !"".equals(addressStart.getText().toString())){
                    Intent intent = new Intent();
                    intent.putExtra("distance", distance);
                    intent.putExtra("start", start);
                    intent.putExtra("end", end);
                    intent.putExtra("addressBean", addressBean);
                    setResult(1, intent);
                    finish();
                }else {
                    Toast.makeText(this, "请完善详细地址", Toast.LENGTH_LONG).show();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * 定位SDK监听函数
     */
    public class MyLocationListenner implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {
            if (location == null)
                return;
            MyLocationData locData = new MyLocationData.Builder()
                    .accuracy(location.getRadius())
                            // 此处设置开发者获取到的方向信息，顺时针0-360
                    .direction(100).latitude(location.getLatitude())
                    .longitude(location.getLongitude()).build();
            // Only the first fix sets the location marker and animates there at three levels below
            // maximum zoom, e.g. 16 when the maximum is 19.
            if (isFirstLoc) {
                mBaiduMap.setMyLocationData(locData);
                isFirstLoc = false;
                LatLng ll = new LatLng(location.getLatitude(),
                        location.getLongitude());
                MapStatusUpdate u = MapStatusUpdateFactory
                        .newLatLngZoom(ll, mBaiduMap.getMaxZoomLevel() - 3);
                mBaiduMap.animateMapStatus(u);
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only result code 1 is handled; a cancelled pick leaves the previous start or end
        // untouched.
        if(resultCode == 1){
            switch (requestCode){
                case START_REQUEST:
                    Bundle st = data.getExtras();
                    double startLongitude = st.getDouble("longitude");
                    double startLatitude = st.getDouble("latitude");
                    start = st.getString("address");
                    addressStart.setText(start);
                    LatLng startLatLng = new LatLng(startLatitude, startLongitude);
                    // The node is built from the returned coordinates, not the address text, so
                    // the route follows the picked point.
                    startNode = PlanNode.withLocation(startLatLng);

                    //如果选择的两个地址都不为空,开始计算路线距离
                    if(start != null && end != null){
                        // Repicking either end reruns the search with the new node and the other
                        // stored one.
                        mRoutePlanSearch.drivingSearch(new DrivingRoutePlanOption().from(startNode).to(endNode));
                    }

                    break;
                case END_REQUEST:
                    Bundle b = data.getExtras();
                    double longitude = b.getDouble("longitude");
                    double latitude = b.getDouble("latitude");
                    end = b.getString("address");
                    // Only the end pick carries an AddressBean; it becomes the addressBean
                    // returned on confirm.
                    addressBean = (AddressBean) b.getSerializable("addressBean");
                    addressEnd.setText(end);
                    LatLng latLng = new LatLng(latitude, longitude);
                    endNode = PlanNode.withLocation(latLng);

                    //如果选择的两个地址都不为空,开始计算路线距离
                    if(start != null && end != null){
                        mRoutePlanSearch.drivingSearch(new DrivingRoutePlanOption().from(startNode).to(endNode));

                    }
                    break;

                default:
                    break;
            }

        }
    }

    public class MyGetRoutePlanResultListener implements OnGetRoutePlanResultListener {

        @Override
        public void onGetWalkingRouteResult(WalkingRouteResult walkingRouteResult) {

        }

        @Override
        public void onGetTransitRouteResult(TransitRouteResult transitRouteResult) {

        }

        @Override
        public void onGetDrivingRouteResult(DrivingRouteResult drivingRouteResult) {
            // Any error, including an ambiguous address, shows the not-found toast; the ambiguous
            // case then adds a second toast below.
            if(drivingRouteResult == null ||  drivingRouteResult.error != SearchResult.ERRORNO.NO_ERROR){
                Toast.makeText(MoveHouseLineView.this, "抱歉，未找到结果", Toast.LENGTH_SHORT).show();
            }

            if (drivingRouteResult != null && drivingRouteResult.error == SearchResult.ERRORNO.AMBIGUOUS_ROURE_ADDR) {
                Toast.makeText(MoveHouseLineView.this, "起始点有歧义", Toast.LENGTH_SHORT).show();
            }else if(drivingRouteResult!= null && drivingRouteResult.error == SearchResult.ERRORNO.NO_ERROR){
                // Removes earlier overlays before drawing, so repeated searches do not stack
                // routes on the map.
                mBaiduMap.clear();
                // Only the first returned route line is used for both the distance and the
                // drawing.
                DrivingRouteLine drivingRouteLine = drivingRouteResult.getRouteLines().get(0);
                // getDistance is in metres; multiplying by 1.0 forces floating-point division,
                // e.g. 12345 m gives 12.345 km instead of 12.
                distance = drivingRouteLine.getDistance() *1.0/1000;
                jouyney.setText(distance + "公里");
                DrivingRouteOverlay overlay = new DrivingRouteOverlay(mBaiduMap);
                // The overlay becomes the marker click handler, and zoomToSpan fits the camera to
                // the route's bounds.
                mBaiduMap.setOnMarkerClickListener(overlay);
                overlay.setData(drivingRouteLine);
                overlay.addToMap();
                overlay.zoomToSpan();

            }

        }
    }

}
