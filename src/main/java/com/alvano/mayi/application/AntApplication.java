/*
 * Holds state shared across the app's screens and starts the third-party services they use.
 * onCreate runs once per process, before any activity, and sets up Baidu Frontia, a global
 * Universal Image Loader with memory and disk caching, the Baidu map SDK, a location client with
 * its listener, and a geofence client. Handler fields let code holding the application reach a
 * registered screen; HomeFragment registers its handler when its view is created and clears it
 * when the view is destroyed. Location results go from MyLocationListener to the main screen's
 * handler, or to the splash screen's handler when no main handler is registered.
 */
package com.alvano.mayi.application;

import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.baidu.frontia.FrontiaApplication;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.GeofenceClient;
import com.baidu.location.LocationClient;
import com.baidu.mapapi.SDKInitializer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.alvano.mayi.R;
import com.alvano.mayi.bean.AddressBean;
import com.alvano.mayi.bean.CarBean;
import com.alvano.mayi.bean.CurrentSupportsBean;
import com.alvano.mayi.bean.FruitBean;
import com.alvano.mayi.bean.LifeSlidesBean;
import com.alvano.mayi.bean.ServiceBean;
import com.alvano.mayi.bean.ServicesBean;
import com.alvano.mayi.bean.ShoppingItemBean;
import com.alvano.mayi.bean.SlidesBean;
import com.alvano.mayi.bean.UserBean;
import com.alvano.mayi.bean.ViewBean;
import com.alvano.mayi.fragment.HomeFragment;
import com.alvano.mayi.fragment.LifeFragment;
import com.alvano.mayi.fragment.MeFragment;
import com.alvano.mayi.fragment.OrderFragment;
import com.alvano.mayi.view.FruitView;
import com.alvano.mayi.view.MainActivity;
import com.alvano.mayi.view.RegisterView;
import com.alvano.mayi.view.SelectPayView;
import com.alvano.mayi.view.ShoppingCart;
import com.alvano.mayi.view.SplashyView;
import com.alvano.mayi.view.YjeLoginView;

import java.util.List;

/**
 * Every field is a plain reference with no locking, and each getter returns the stored object
 * itself, so a list stored here is shared rather than copied and a change made through one caller
 * is seen by all others.
 */
public class AntApplication extends Application {

	
	/** 首页Handler */
	private HomeFragment.MyHomeHandler homeHandler = null;
	
	/** 开屏页Handler */
	private SplashyView.SplashyHandler splashyHandler;
	
	/** 登录页Handler */
	private YjeLoginView.MyYjeLoginHandler myYjeLoginHandler;
	
	/** 生活页Handler */
	private LifeFragment.MyLifeHandler lifeHandler;
	
	/** 主页Handler */
	private MainActivity.MyMainHandler mainHandler = null;
	
	/** 订单页Handler */
	private OrderFragment.MyOrderHandler orderHandler = null;
	
	/** 更改页面内容Handler */
	private MeFragment.MyHandler meHandler;
	
	/** 购物车Handler */
	private ShoppingCart.MyScHandler cartHandler;
	
	/** 水果页Handler */
	private FruitView.MyFruitcHandler fruitHandler;
	
	/** 支付界面Handler */
	private SelectPayView.MyPayHandler payHandler;
	
	/** 注册界面Handler */
	private RegisterView.MyRegisterHandler registerHandler;
	
	/** 分享界面Handler */
	private Handler shareHandler;
	
	/** 百度地图 */
	public LocationClient mLocationClient;
	/**
	 * An inner-class instance, so its callback reads this application's handler fields and
	 * mLocationClient directly.
	 */
	public MyLocationListener mMyLocationListener;
	/**
	 * Like the two fields above, this is public and assigned only in onCreate, so it is null until
	 * onCreate has run.
	 */
	public GeofenceClient mGeofenceClient;
	
	/** Banner列表*/
	private List<SlidesBean> slidesBeans;
	
	/** 服务列表*/
	private List<ServicesBean> servicesBeans;
	
	/** 生活页Banner列表*/
	private List<LifeSlidesBean> lifeSlidesBeans;
	
	/** 当前支持列表*/
	private List<CurrentSupportsBean> currentSupportsBeans;
	
	/** 家庭保洁服务*/
	private List<ServiceBean> serviceBeans;
	
	/** 获取车辆列表*/
	private List<CarBean> carBeans;
	
	/** 获取水果列表*/
	private List<FruitBean> fruitBeans;
	
	/** 购物车商品列表*/
	private List<ShoppingItemBean> shoppingItemBeans;
	
	/** 页面参数*/
	private ViewBean viewBean;
	
	/** 登录用户Bean*/
	private UserBean userBean = null;
	
	/** 用户地址列表*/
	private List<AddressBean> addressBeans = null;
	
	/**
	 * Order matters here: the image loader singleton must be initialised before anything loads an
	 * image through it, and the location client must exist before a listener can be registered on
	 * it.
	 */
	@Override
	public void onCreate() { 
		super.onCreate();
		
		FrontiaApplication.initFrontiaApplication(getApplicationContext()); // 百度帐号
		
		 // 使用DisplayImageOption.Builder()创建DisplayImageOptions
	     DisplayImageOptions options = new DisplayImageOptions.Builder()  
         .showImageForEmptyUri(R.mipmap.empty_photo) // 设置图片Uri为空或是错误的时候显示的图片  
         .showImageOnFail(R.mipmap.empty_photo) // 设置图片加载/解码过程中错误时候显示的图片 
         .cacheInMemory(true) // 设置下载的图片是否缓存在内存中  
         .cacheOnDisc(true) // 设置下载的图片是否缓存在SD卡中  
         .build();  
		
		// 这里主要进行ImageLoader的配置，一个在整个应用程序生命周期中用于加载图像的单例  
        // Create global configuration and initialize ImageLoader with this config  
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())  
        .defaultDisplayImageOptions(options)   
        .discCacheSize(50 * 1024 * 1024) // 缓存到文件的最大数量上限为50M  
        .discCacheFileCount(100) // 缓存到文件的最大个数限制为100  
        .writeDebugLogs()  
        .build();  
        
        // The configuration is built once here, and the singleton keeps it for the whole process.
        ImageLoader.getInstance().init(config); 
		
		// Receives this Application, so the map SDK is set up before any activity starts.
		SDKInitializer.initialize(this);
		/***
		 * 初始化定位sdk
		 */
		mLocationClient = new LocationClient(getApplicationContext());
		mMyLocationListener = new MyLocationListener();
		// The same instance is kept in mMyLocationListener; its callback stops this client after
		// each result.
		mLocationClient.registerLocationListener(mMyLocationListener); // 注册监听函数

		mGeofenceClient = new GeofenceClient(getApplicationContext());

	}
	
	/**
	 * Typed as a plain Handler, so any Handler subclass can be stored; it stays null until
	 * setShareHandler is called.
	 */
	public Handler getShareHandler() {
		return shareHandler;
	}

	public void setShareHandler(Handler shareHandler) {
		this.shareHandler = shareHandler;
	}

	/**
	 * Returns null until setAddressBeans has stored a list.
	 */
	public List<AddressBean> getAddressBeans() {
		return addressBeans;
	}

	public void setAddressBeans(List<AddressBean> addressBeans) {
		this.addressBeans = addressBeans;
	}
	
	/**
	 * HomeFragment passes its handler from onViewCreated and null from onDestroyView, so a
	 * non-null value means its view currently exists.
	 */
	public void setHomeHandler(HomeFragment.MyHomeHandler homeHandler) {
		this.homeHandler = homeHandler;
	}
	
	public HomeFragment.MyHomeHandler getHomeHandler() {
		return homeHandler;
	}
	
	
	public void setSplashyHandler(SplashyView.SplashyHandler splashyHandler) {
		this.splashyHandler = splashyHandler;
	}
	
	public SplashyView.SplashyHandler getSplashyHandler() {
		return splashyHandler;
	}
	
	public void setMyYjeLoginHandler(YjeLoginView.MyYjeLoginHandler myYjeLoginHandler) {
		this.myYjeLoginHandler = myYjeLoginHandler;
	}
	
	public YjeLoginView.MyYjeLoginHandler getMyYjeLoginHandler() {
		return myYjeLoginHandler;
	}
	
	public void setLifeHandler(LifeFragment.MyLifeHandler lifeHandler) {
		this.lifeHandler = lifeHandler;
	}
	
	public LifeFragment.MyLifeHandler getLifeHandler() {
		return lifeHandler;
	}
	
	
	public void setMainHandler(MainActivity.MyMainHandler mainHandler) {
		this.mainHandler = mainHandler;
	}
	
	/**
	 * MyLocationListener checks this first, so while it is non-null the splash handler receives no
	 * location results.
	 */
	public MainActivity.MyMainHandler getMainHandler() {
		return mainHandler;
	}
	
	public void setOrderHandler(OrderFragment.MyOrderHandler orderHandler) {
		this.orderHandler = orderHandler;
	}
	
	public OrderFragment.MyOrderHandler getOrderHandler() {
		return orderHandler;
	}
	
	public void setMeHandler(MeFragment.MyHandler meHandler) {
		this.meHandler = meHandler;
	}

	public MeFragment.MyHandler getMeHandler() {
		return meHandler;
	}
		
	public void setCartHandler(ShoppingCart.MyScHandler cartHandler) {
		this.cartHandler = cartHandler;
	}

	public ShoppingCart.MyScHandler getCartHandler() {
		return cartHandler;
	}
	
	public void setFruitHandler(FruitView.MyFruitcHandler fruitHandler) {
		this.fruitHandler = fruitHandler;
	}

	public FruitView.MyFruitcHandler getFruitHandler() {
		return fruitHandler;
	}
	
	public void setPayHandler(SelectPayView.MyPayHandler payHandler) {
		this.payHandler = payHandler;
	}

	public SelectPayView.MyPayHandler getPayHandler() {
		return payHandler;
	}
	
	public void setRegisterHandler(RegisterView.MyRegisterHandler registerHandler) {
		this.registerHandler = registerHandler;
	}
	
	public RegisterView.MyRegisterHandler getRegisterHandler() {
		return registerHandler;
	}
	
	/**
	 * HomeFragment reads this for its banner and shows only element 0; a null or empty list leaves
	 * the banner without an image.
	 */
	public List<SlidesBean> getSlidesBeans() {
		return slidesBeans;
	}
	
	public void setSlidesBeans(List<SlidesBean> slidesBeans) {
		this.slidesBeans = slidesBeans;
	}

	/**
	 * HomeFragment draws element i into its service slot i, so list order decides placement, and
	 * the first two entries get large pictures.
	 */
	public List<ServicesBean> getServicesBeans() {
		return servicesBeans;
	}

	public void setServicesBeans(List<ServicesBean> servicesBeans) {
		this.servicesBeans = servicesBeans;
	}
	
	public List<ServiceBean> getServiceBeans() {
		return serviceBeans;
	}

	public void setServiceBeans(List<ServiceBean> serviceBeans) {
		this.serviceBeans = serviceBeans;
	}
	public List<CarBean> getCarBeans() {
		return carBeans;
	}

	public void setCarBeans(List<CarBean> carBeans) {
		this.carBeans = carBeans;
	}
	
	public List<FruitBean> getFruitBeans() {
		return fruitBeans;
	}

	public void setFruitBeans(List<FruitBean> fruitBeans) {
		this.fruitBeans = fruitBeans;
	}
	
	public List<ShoppingItemBean> getShoppingItemBeans() {
		return shoppingItemBeans;
	}

	public void setShoppingItemBeans(List<ShoppingItemBean> shoppingItemBeans) {
		this.shoppingItemBeans = shoppingItemBeans;
	}
	

	public ViewBean getViewBean() {
		return viewBean;
	}

	public void setViewBean(ViewBean viewBean) {
		this.viewBean = viewBean;
	}
	
	/**
	 * This is null until setUserBean stores a user.
	 */
	public UserBean getUserBean() {
		return userBean;
	}

	/**
	 * Passing null makes getUserBean return null again, as it did before any user was stored.
	 */
	public void setUserBean(UserBean userBean) {
		this.userBean = userBean;
	}
	public List<CurrentSupportsBean> getCurrentSupportsBeans() {
		return currentSupportsBeans;
	}

	public void setCurrentSupportsBeans(List<CurrentSupportsBean> currentSupportsBeans) {
		this.currentSupportsBeans = currentSupportsBeans;
	}
	public List<LifeSlidesBean> getLifeSlidesBeans() {
		return lifeSlidesBeans;
	}

	public void setLifeSlidesBeans(List<LifeSlidesBean> lifeSlidesBeans) {
		this.lifeSlidesBeans = lifeSlidesBeans;
	}

	
	/**
	 * Receives Baidu location results and passes latitude and longitude to at most one screen
	 * handler.
	 */
	public class MyLocationListener implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			// 把定位结果交给主页或开屏页，然后停止定位
			Message msg = new Message();
			// Receivers get what = 1 with the coordinates as doubles under the keys "latitude" and
			// "longitude", and must read exactly those keys.
			msg.what = 1;
			Bundle b = new Bundle();
			b.putDouble("latitude", location.getLatitude());
			b.putDouble("longitude", location.getLongitude());
			msg.setData(b);
			if(getMainHandler() != null){
				// handleMessage is called directly instead of through sendMessage, so it runs at
				// once on the thread delivering this callback, not later on the handler's looper.
				getMainHandler().handleMessage(msg);
			}else if(getSplashyHandler() != null){
				getSplashyHandler().handleMessage(msg);
			}
			// Runs after every result, even when neither handler is registered, in which case that
			// result is dropped.
			mLocationClient.stop();
		}
	}
	
}
