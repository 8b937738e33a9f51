/*
 * Lets the user rate an order on one of three tabs and submit that rating. Swiping the pager calls
 * onPageSelected. It moves and fades five image views to show the chosen level, then records the
 * level in number (1, 2 or 3 for tab 0, 1 or 2). Image positions are captured in
 * onWindowFocusChanged and read by setAnim, so the animations depend on focus having been gained
 * first. Two-step transitions run on a worker thread that posts numbered messages to animHandler
 * 200 ms apart. The submit view maps number to a score and calls evaluate; the success callback in
 * mhandler notifies the order list's handler and closes the screen.
 */
package com.alvano.mayi.view;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvano.mayi.R;
import com.alvano.mayi.application.AntApplication;
import com.alvano.mayi.fragment.OrderFragment;
import com.alvano.mayi.fragment.WhiteFragment;
import com.alvano.mayi.tools.HttpConnectionUtils;
import com.alvano.mayi.tools.HttpHandler;
import com.alvano.mayi.ui.ViewPagerIndicator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own page-change listener for the indicator, so selecting a tab drives both the
 * animation and the score that is later sent.
 */
public class EvaluationView extends ActionBarActivity implements ViewPagerIndicator.PageChangeListener{

	private ViewPager mViewPager;
	private FragmentPagerAdapter mAdapter;
	private ViewPagerIndicator mIndicator;

	/**
	 * Holds one WhiteFragment per tab title; the adapter reads it by position, so its order must
	 * match mDatas.
	 */
	private List<Fragment> mTabContents = new ArrayList<Fragment>();
	/**
	 * Tab titles in the order the tabs appear; index 0 is the highest rating.
	 */
	private List<String> mDatas = Arrays.asList("非常好", "不错", "太差了");
	
	private EditText input;
	private ImageView img1,img2,img3,img4,img5;
	private TextView tijiao;
	/**
	 * Window coordinates of img1 to img5, filled in onWindowFocusChanged; setAnim only uses index
	 * 0, the x coordinate.
	 */
	private int[] oneLocation;
	private int[] twoLocation;
	private int[] threeLocation;
	private int[] fourLocation;
	private int[] fiveLocation;
	/**
	 * Currently selected level, 1 to 3, always the selected tab position plus one; it starts at 1
	 * because the pager opens on tab 0. onPageSelected reads the old value to choose the
	 * transition before overwriting it.
	 */
	private int number=1;
	/**
	 * Order being rated, read from the launching intent; it stays 0 when the extra is absent.
	 */
	private int order_id=0;
	private final String ANT_NAME="ant";
	private final String TOKEN="token";
	private SharedPreferences appPrefs=null;
	private AntApplication application;
	/**
	 * Request code passed to HttpConnectionUtils and matched in mhandler.succeed to recognise the
	 * rating reply.
	 */
	private final int EVALUATE=6;
	private CheckBox isshare;
	/**
	 * Forwarded unchanged to the order handler when the share box is checked; null if the intent
	 * lacks it.
	 */
	private String serviceCode=null;

	// 动画
	private AlphaAnimation animation1 = new AlphaAnimation(0, 1);
	/**
	 * animation1 fades in and animation2 fades out; every animHandler step shares them, and
	 * animation2 only gets its 200 ms duration and fill-after when message 6 runs.
	 */
	private AlphaAnimation animation2 = new AlphaAnimation(1, 0);
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.vp_indicator);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setNavigationIcon(R.mipmap.ic_menu_back);
		toolbar.setTitle(R.string.evaluation);
		toolbar.setTitleTextColor(Color.parseColor("#ffffff"));
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		appPrefs=getSharedPreferences(ANT_NAME, MODE_PRIVATE);
		application=(AntApplication)getApplicationContext();
		
		img1=(ImageView)findViewById(R.id.img1);
		img2=(ImageView)findViewById(R.id.img2);
		img3=(ImageView)findViewById(R.id.img3);
		img4=(ImageView)findViewById(R.id.img4);
		img5=(ImageView)findViewById(R.id.img5);
		
		input=(EditText)findViewById(R.id.input);
		tijiao=(TextView)findViewById(R.id.tijiao);
		isshare=(CheckBox)findViewById(R.id.isshare);
		
		order_id=getIntent().getIntExtra("order_id", 0);
		
		serviceCode=getIntent().getStringExtra("serviceCode");

		// initView must run before the adapter is attached below, because it looks up the pager
		// and indicator.
		initView();
		initDatas();

		mViewPager.setAdapter(mAdapter);
		mIndicator.setViewPager(mViewPager, 0);
		mIndicator.setOnPageChangeListener(this);
		tijiao.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Inverts the level into the score sent to the server: level 1 (first tab) sends
				// 3, level 2 sends 2, level 3 sends 1.
				if(number==1){
					evaluate(3, order_id);
				}else if(number==2){
					evaluate(2, order_id);
				}else{
					evaluate(1, order_id);
				}
			}
		});
	}
	/**
	 * Runs animation steps on the main thread on behalf of the worker threads in onPageSelected;
	 * each what value is one step, and steps arrive in pairs with a 200 ms gap.
	 */
	@SuppressLint("HandlerLeak")
	Handler animHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			// Pair 0 then 1, leaving level 2 for level 1: slide img2 to img4 left by one slot,
			// then fade all five in.
			if(msg.what==0){
				setAnim(img2, twoLocation, oneLocation);
				setAnim(img3, twoLocation, oneLocation);
				setAnim(img4, twoLocation, oneLocation);
			}
			if(msg.what==1){
				img1.startAnimation(animation1);
				img2.startAnimation(animation1);
				img3.startAnimation(animation1);
				img4.startAnimation(animation1);
				img5.startAnimation(animation1);
			}
			
			// Pair 3 then 1, leaving level 3 for level 1: slide img3 by the distance between slots
			// three and one, then fade all in.
			if(msg.what==3){
				setAnim(img3, threeLocation, oneLocation);
			}
			// Pair 4 then 5, leaving level 3 for level 2: slide img3 by one slot, then fade img2
			// to img4 in.
			if(msg.what==4){
				setAnim(img3, threeLocation, twoLocation);
			}
			if(msg.what==5){
				img2.startAnimation(animation1);
				img3.startAnimation(animation1);
				img4.startAnimation(animation1);
			}
			// Pair 6 then 7, leaving level 2 for level 3: fade img3 and img4 out, then fade img1
			// out and shift img2 one slot right.
			if(msg.what==6){
				animation2.setDuration(200);
				animation2.setFillAfter(true);
				img3.startAnimation(animation2);
				img4.startAnimation(animation2);
			}
			if(msg.what==7){
				img1.startAnimation(animation2);
				setAnim(img2, twoLocation, threeLocation);
			}
		}
	};
	/**
	 * Positions are only valid after layout, which is why they are read here rather than in
	 * onCreate; they are refreshed on every focus change.
	 */
	@Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        oneLocation=new int[2];
        img1.getLocationInWindow(oneLocation);
        twoLocation=new int[2];
        img2.getLocationInWindow(twoLocation);
        threeLocation=new int[2];
        img3.getLocationInWindow(threeLocation);
        fourLocation=new int[2];
        img4.getLocationInWindow(fourLocation);
        fiveLocation=new int[2];
        img5.getLocationInWindow(fiveLocation);
        
        System.out.println("Location:"+oneLocation[0]+twoLocation[0]+fiveLocation[0]);
	}
	
	
	
	/**
	 * Builds one fragment per title and an adapter that serves them from mTabContents, so page
	 * count and order follow mDatas.
	 */
	private void initDatas() {
		for (String data : mDatas) {
			WhiteFragment fragment = WhiteFragment.newInstance(data);
			mTabContents.add(fragment);
		}
		mAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {

			@Override
			public int getCount() {
				return mTabContents.size();
			}

			@Override
			public Fragment getItem(int position) {
				return mTabContents.get(position);
			}
		};
	}

	private void initView() {
		mViewPager = (ViewPager) findViewById(R.id.id_vp);
		mIndicator = (ViewPagerIndicator) findViewById(R.id.id_indicator);
	}

	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}

	/**
	 * Animates from the previous level to the one for the new tab, then sets the input hint and
	 * number. Transitions from level 1 start at once. The others need two spaced steps, so they
	 * run on a new thread that messages animHandler and sleeps 200 ms between steps.
	 */
	public void onPageSelected(int position) {
		// Local fade-out that shadows the field; it is used only by the immediate transitions
		// below.
		final AlphaAnimation animation2 = new AlphaAnimation(1, 0);
		animation2.setDuration(200);
		animation2.setFillAfter(true);
		if (position == 0) {
			// There is no branch for number 1 here, so reselecting the current level starts no
			// animation.
			if(number==2){
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						Message message;
						try {
							message=new Message();
							message.what=0;
							animHandler.sendMessage(message);
							Thread.sleep(200);
							message=new Message();
							message.what=1;
							animHandler.sendMessage(message);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}).start();
			}else if(number==3){
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						Message message;
						try {
							message=new Message();
							message.what=3;
							animHandler.sendMessage(message);
							Thread.sleep(200);
							message=new Message();
							message.what=1;
							animHandler.sendMessage(message);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}).start();
			}
			input.setHint("感谢您对优居服务的支持，我们将竭诚为您服务");
			number=1;
		} else if (position == 1) {
			// From level 1: fade out img4 and img5, and shift img1 to img3 one slot right.
			if(number==1){
				img4.startAnimation(animation2);
				img5.startAnimation(animation2);
				setAnim(img1, oneLocation, twoLocation);
				setAnim(img2, twoLocation, threeLocation);
				setAnim(img3, threeLocation, fourLocation);		
			}else if(number==3){
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						Message message;
						try {
							message=new Message();
							message.what=4;
							animHandler.sendMessage(message);
							Thread.sleep(200);
							message=new Message();
							message.what=5;
							animHandler.sendMessage(message);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}).start();
			}
			input.setHint("对我们的服务您有什么更好的建议，您的反馈就是我们前进的动力");
			number=2;
		} else if (position == 2) {
			// From level 1: fade out img2 to img5, and move img1 two slots right to img3's
			// position.
			if(number==1){
				img2.startAnimation(animation2);
				img3.startAnimation(animation2);
				img4.startAnimation(animation2);
				img5.startAnimation(animation2);

				setAnim(img1, oneLocation, threeLocation);
			}else if(number==2){
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						Message message;
						try {
							message=new Message();
							message.what=6;
							animHandler.sendMessage(message);
							Thread.sleep(200);
							message=new Message();
							message.what=7;
							animHandler.sendMessage(message);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}).start();
			}
			
			input.setHint("对于我们的服务，哪方面让您不满意呢，提出建议我们将做的更好");
			number=3;
		}
	};
	/**
	 * 位移动画
	 *
	 * @param v
	 * @param startLocation
	 * @param endLocation
	 */
	private void setAnim(final View v, int[] startLocation, int[] endLocation) {
		// Only the horizontal offset is used, measured from the view's laid-out position. For
		// example, start x 100 and end x 250 move the view 150 px right, and fill-after keeps it
		// there until the next animation on that view.
		int deltaX=endLocation[0]-startLocation[0];
		final TranslateAnimation translateAnimationX = new TranslateAnimation(
				0.0f, deltaX, 0.0f, 0);
		translateAnimationX.setInterpolator(new LinearInterpolator());
		translateAnimationX.setRepeatCount(0);// 动画重复执行的次数
		translateAnimationX.setFillAfter(true);

		AnimationSet set = new AnimationSet(false);
		set.setFillAfter(true);
		set.addAnimation(translateAnimationX);
		set.setDuration(200);
		v.startAnimation(set);
		set.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				// Makes the view visible as the slide begins, even if an earlier fade left it
				// transparent in layout state.
				v.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});
	}
	/**
	 * Same horizontal move as setAnim, but over 10 ms, so it is effectively an instant jump.
	 */
	private void setAnim2(final View v, int[] startLocation, int[] endLocation) {
		int deltaX=endLocation[0]-startLocation[0];
		final TranslateAnimation translateAnimationX = new TranslateAnimation(
				0.0f, deltaX, 0.0f, 0);
		translateAnimationX.setInterpolator(new LinearInterpolator());
		translateAnimationX.setRepeatCount(0);// 动画重复执行的次数
		translateAnimationX.setFillAfter(true);

		AnimationSet set = new AnimationSet(false);
		set.setFillAfter(true);
		set.addAnimation(translateAnimationX);
		set.setDuration(10);
		v.startAnimation(set);
		set.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				v.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});
	}
	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch(id){
		// The toolbar back arrow closes the screen.
		case android.R.id.home:
			finish();
			break;
		}

		return super.onOptionsItemSelected(item);
	}
	
	
	/**
	 * Receives the rating reply; only a reply carrying a time string counts as success.
	 */
	private Handler mhandler=new HttpHandler(this){

		@Override
		protected void succeed(JSONObject jObject, int number) {
			String time = null;
			super.succeed(jObject, number);
			switch (number) {
			case EVALUATE:
				try {
					time=jObject.getString("time");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Without a time value nothing further happens and the screen stays open.
				if(time!=null){
					OrderFragment.MyOrderHandler orderHandler=application.getOrderHandler();
					if(orderHandler!=null){
						Message msg=new Message();
						msg.what=0;
						msg.setData(new Bundle());
						// Called directly rather than sent, so the order list processes what 0
						// synchronously, before the share message.
						orderHandler.handleMessage(msg);
						// Only when sharing is checked is what 5 passed on, carrying the order id
						// and serviceCode.
						if(isshare.isChecked()){
							Message shareMsg=new Message();
							shareMsg.what=5;
							Bundle bundle=new Bundle();
							bundle.putInt("order_id", order_id);
							bundle.putString("serviceCode", serviceCode);
							shareMsg.setData(bundle);
							orderHandler.handleMessage(shareMsg);
						}
						
					}
					// The screen closes on success even when no order handler is registered.
					finish();
				}
				
				break;

			default:
				break;
			}
		}
		
	};
	/**
	 * Sends the score as a JSON body with key number by PUT to the order's evaluate path, using
	 * the stored token; the reply arrives in mhandler tagged EVALUATE.
	 */
	private void evaluate(int number,int order_id){
		HttpEntity stringEntity = null;
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("number", number);
			stringEntity = new StringEntity(jsonObject.toString(), "utf-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		String urlString="https://api.service.example/app/orders/"+order_id+"/evaluate";
		HttpConnectionUtils httpConnectionUtils=new HttpConnectionUtils(mhandler, EVALUATE);
		httpConnectionUtils.put(urlString, stringEntity, appPrefs.getString(TOKEN, null));
	}
}
