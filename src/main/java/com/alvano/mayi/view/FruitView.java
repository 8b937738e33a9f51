/*
 * Shows a product detail page: the first item of the serialized "fruit" list from the launching
 * intent supplies the price label and the URL loaded in the WebView. Tapping the pay area merges
 * that item into the cart list kept on AntApplication, flies an icon toward the toolbar, rebuilds
 * the options menu so the cart badge shows the new size, and sends what 2 to the main screen's
 * handler. The cart is shared through the application: onCreate registers a MyFruitcHandler there,
 * which reloads the list on what 0, and onDestroy unregisters it. A static instance field points
 * at the live page.
 */
package com.alvano.mayi.view;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mobstat.SendStrategyEnum;
import com.baidu.mobstat.StatService;
import com.mikepenz.actionitembadge.library.ActionItemBadge;
import com.alvano.mayi.R;
import com.alvano.mayi.application.AntApplication;
import com.alvano.mayi.bean.FruitBean;
import com.alvano.mayi.bean.FruitItemBean;
import com.alvano.mayi.bean.ShoppingItemBean;
import com.alvano.mayi.tools.Constants;

import java.util.ArrayList;
import java.util.List;

public class FruitView extends ActionBarActivity {

    /**
     * Set in onCreate and cleared in onDestroy, so outside code can reach the running page; it is
     * null before the first create.
     */
    public static FruitView instance = null;

    /**
     * Taken from the application and may be null, so each use is guarded; it is read again on
     * every tap rather than trusting the value from onCreate.
     */
    private MainActivity.MyMainHandler myMainHandler;
    private AntApplication application;
    /**
     * Local view of the application's cart; starting as an empty list lets the size checks in
     * onPrepareOptionsMenu run even when the application holds no cart.
     */
    private List<ShoppingItemBean> shoppingItemBeans = new ArrayList<ShoppingItemBean>();
    /**
     * Product list from the intent extra; only index 0 is ever read, so the list must be
     * non-empty.
     */
    private List<FruitItemBean> fruitItemBeans = new ArrayList<FruitItemBean>();
    /**
     * Category list from the application; index 0 supplies the service code for a new entry when
     * the cart already has items.
     */
    private List<FruitBean> fruitBeans = new ArrayList<FruitBean>();
    /**
     * Icon for the latest flight; each tap builds a new one.
     */
    private ImageView ball;
    private int displayWidth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fruit_view);
        instance = this;
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.details);
        toolbar.setNavigationIcon(R.mipmap.ic_menu_back);
        toolbar.setTitleTextColor(Color.parseColor("#ffffff"));
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar!=null){
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        initCount();
        application = (AntApplication) getApplication();
        // Registering this handler lets a message with what 0 refresh the badge while the page is
        // alive.
        application.setFruitHandler(new MyFruitcHandler());
        myMainHandler = application.getMainHandler();
        fruitBeans = application.getFruitBeans();
        // If the application has no cart yet, the empty list from the field initializer stays in
        // place.
        if(application.getShoppingItemBeans()!=null){
            shoppingItemBeans = application.getShoppingItemBeans();
        }
        TextView money = (TextView) findViewById(R.id.money);
        // Screen width positions the flying icon: it starts at a quarter of the width and moves
        // right by three quarters of it less 80 px.
        displayWidth = getWindowManager().getDefaultDisplay().getWidth();
        Bundle bundle = getIntent().getExtras();
        // Requires the launching intent to carry extras holding a "fruit" list; without extras
        // this line throws.
        fruitItemBeans =(List<FruitItemBean>)bundle.getSerializable("fruit");
        // The escape is the fullwidth yuan sign, so a price of 12.5 shows as ￥12.5.
        money.setText("\uFFE5"+fruitItemBeans.get(0).getPrice());
        LinearLayout pay = (LinearLayout) findViewById(R.id.payright);
        pay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-reads the shared cart on each tap so changes made elsewhere are merged, not
                // overwritten; a null cart becomes a new list that is stored back below.
                if(application.getShoppingItemBeans()!=null){
                    shoppingItemBeans = application.getShoppingItemBeans();
                }else {
                    shoppingItemBeans = new ArrayList<ShoppingItemBean>();
                }
                int[] startLocation = new int[2];//一个整型数组，用来存储按钮的在屏幕的X、Y坐标
                v.getLocationInWindow(startLocation);//这是获取购买按钮的在屏幕的X、Y坐标（这也是动画开始的坐标）
                ball = new ImageView(FruitView.this);// 动画的图片
                ball.setImageResource(R.mipmap.sign);//动画的图片的查找方式
                // The flight runs for 500 ms on its own; the cart update below does not wait for
                // it.
                setAnim(ball, startLocation);
                if(shoppingItemBeans.size()!=0){
                    // Collects each entry's id as a string so indexOf finds a matching product;
                    // ids [3, 7] and product 7 give index 1, whose count goes from n to n+1.
                    List<String> allshop = new ArrayList<String>();
                    for(int i=0;i<shoppingItemBeans.size();i++) {
                        String id = String.valueOf(shoppingItemBeans.get(i).getId());
                        allshop.add(id);
                    }
                    String id = String.valueOf(fruitItemBeans.get(0).getId());
                    if(allshop.indexOf(id)!=-1){
                        shoppingItemBeans.get(allshop.indexOf(id)).setCount(shoppingItemBeans.get(allshop.indexOf(id)).getCount() + 1);
                    }else {
                        ShoppingItemBean shop = new ShoppingItemBean();
                        shop.setDetail_url(fruitItemBeans.get(0).getDetail_url());
                        shop.setPrice(fruitItemBeans.get(0).getPrice());
                        shop.setProfile_image(fruitItemBeans.get(0).getProfile_image());
                        shop.setItem_code(fruitItemBeans.get(0).getItem_code());
                        shop.setIntro(fruitItemBeans.get(0).getIntro());
                        shop.setName(fruitItemBeans.get(0).getName());
                        shop.setService_code(fruitBeans.get(0).getService_code());
                        shop.setCount(1);
                        shop.setId(fruitItemBeans.get(0).getId());
                        shop.setBackground(fruitItemBeans.get(0).getBackground());
                        shop.setUnit(fruitItemBeans.get(0).getUnit());
                        shoppingItemBeans.add(shop);
                    }
                }else{
                    // Empty cart: the same copy, but with a fixed service code of "09".
                    ShoppingItemBean shop = new ShoppingItemBean();
                    shop.setDetail_url(fruitItemBeans.get(0).getDetail_url());
                    shop.setPrice(fruitItemBeans.get(0).getPrice());
                    shop.setProfile_image(fruitItemBeans.get(0).getProfile_image());
                    shop.setItem_code(fruitItemBeans.get(0).getItem_code());
                    shop.setIntro(fruitItemBeans.get(0).getIntro());
                    shop.setName(fruitItemBeans.get(0).getName());
                    shop.setService_code("09");
                    shop.setCount(1);
                    shop.setId(fruitItemBeans.get(0).getId());
                    shop.setBackground(fruitItemBeans.get(0).getBackground());
                    shop.setUnit(fruitItemBeans.get(0).getUnit());
                    shoppingItemBeans.add(shop);
                }
                // Stores the list back so other screens see it, including when it was created
                // above.
                application.setShoppingItemBeans(shoppingItemBeans);
                // Triggers onPrepareOptionsMenu, which redraws the badge with the new entry count.
                invalidateOptionsMenu();
                myMainHandler = application.getMainHandler();
                if(myMainHandler!=null){
                    Message msg = new Message();
                    msg.what = 2;
                    // handleMessage is called directly, so the main screen's handler runs at once
                    // on this thread instead of through its message queue.
                    myMainHandler.handleMessage(msg);
                }
            }
        });
        WebView myWebView = (WebView) findViewById(R.id.webview);
        // The detail page comes from the same first item as the price.
        myWebView.loadUrl(fruitItemBeans.get(0).getDetail_url());
    }

    /**
     * Configures the StatService stats library: app key from Constants, send delay 0, logs sent at
     * app start and debug output on; it runs before the rest of onCreate.
     */
    private void initCount(){
        StatService.setAppKey(Constants.COUNT_APP_KEY);//设置appkey
        StatService.setOn(this, 1);
        StatService.setLogSenderDelayed(0);
        StatService.setSendLogStrategy(this, SendStrategyEnum.APP_START, 0);
        StatService.setDebugOn(true);
    }

    private ViewGroup createAnimLayout() {
        ViewGroup rootView = (ViewGroup) this.getWindow().getDecorView();
        LinearLayout animLayout = new LinearLayout(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT);
        animLayout.setLayoutParams(lp);
        // A fixed id on the layer; each tap adds its own layer, so several with this id can exist
        // during quick repeated taps.
        animLayout.setId(Integer.MAX_VALUE);
        animLayout.setBackgroundResource(android.R.color.transparent);
        // Each call adds another full-screen transparent layer to the decor view, so the ball can
        // fly over the toolbar; setAnim removes it when the flight ends.
        rootView.addView(animLayout);
        return animLayout;
    }

    /**
     * Places the ball at a quarter of the screen width and at the button's window Y, whatever the
     * button's own X; it only sets layout params on a view already added, and returns that view.
     */
    private View addViewToAnimLayout(final ViewGroup parent, final View view,
                                     int [] location) {
        int x = displayWidth/4;
        int y = location[1];
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = x;
        lp.topMargin = y;
        view.setLayoutParams(lp);
        return view;
    }

    /**
     * Runs the flight: the X part uses an accelerating interpolator and the Y part a linear one,
     * which bends the path into a curve. On a 1080 px wide screen the start X is 270 and the X
     * travel 810 - 80 = 730, ending at 1000; with the button at window Y 1700 and a 168 px action
     * bar, the Y travel is 168 - 1700 = -1532, so the ball ends at Y 168.
     */
    private void setAnim(final View v, int[] startLocation) {
        final ViewGroup anim_mask_layout = createAnimLayout();
        anim_mask_layout.addView(v);//把动画小球添加到动画层
        final View view = addViewToAnimLayout(anim_mask_layout, v, startLocation);
        // Integer math divides first, so a 1082 px width gives 270 * 3 = 810, not 811.
        int x =displayWidth/4*3 - 80;// 购物车的位置
        ActionBar actionBar = getSupportActionBar();
        int y =0;
        if(actionBar!=null){
            // Without an action bar the Y travel stays 0 and the ball moves only sideways.
            y= getSupportActionBar().getHeight()-startLocation[1];
        }
        TranslateAnimation translateAnimationX = new TranslateAnimation(0,x,0,0);
        translateAnimationX.setInterpolator(new AccelerateInterpolator());
        translateAnimationX.setRepeatCount(0);//动画重复执行的次数
        translateAnimationX.setFillAfter(true);
        TranslateAnimation translateAnimationY = new TranslateAnimation(0,0,0,y);
        translateAnimationY.setInterpolator(new LinearInterpolator());
        translateAnimationY.setRepeatCount(0);//动画重复执行的次数
        translateAnimationY.setFillAfter(true);
        // false lets each child keep its own interpolator; the 500 ms duration set on the set
        // applies to both children.
        AnimationSet set = new AnimationSet(false);
        set.setFillAfter(false);
        set.addAnimation(translateAnimationY);
        set.addAnimation(translateAnimationX);
        set.setDuration(500);// 动画的执行时间
        // The listener is attached after start but before the next frame is drawn, so
        // onAnimationStart still fires.
        view.startAnimation(set);
        //动画监听事件
        set.setAnimationListener(new Animation.AnimationListener() {
            // 动画的开始
            @Override
            public void onAnimationStart(Animation animation) {
                v.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            // 动画的结束
            @Override
            public void onAnimationEnd(Animation animation) {
                // Hide the ball at the end. Because the set's fillAfter is false, it would
                // otherwise jump back to its start. The layer goes too, once the frame is drawn.
                v.setVisibility(View.GONE);
                getWindow().getDecorView().post(new Runnable() {
                    @Override
                    public void run() {
                        ((ViewGroup) getWindow().getDecorView()).removeView(anim_mask_layout);
                    }
                });
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_fruit, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu ( Menu menu ) {
        // The menu is cleared and inflated again on every invalidateOptionsMenu, and the badge is
        // drawn only when the cart has entries. Its number is the count of distinct products, not
        // units: two of one fruit and one of another show 2.
        menu.clear ();
        MenuInflater inflater = getMenuInflater ();
        if(shoppingItemBeans.size()!=0){
            inflater.inflate (R.menu.menu_fruit, menu);
            Drawable drawable = getResources().getDrawable(R.mipmap.shopping_car);
            ActionItemBadge.update(this, menu.findItem(R.id.shopping_car), drawable,ActionItemBadge.BadgeStyles.RED, shoppingItemBeans.size());
        }else {
            inflater.inflate (R.menu.menu_fruit, menu);
        }
        return super.onPrepareOptionsMenu ( menu );
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id){
            // The toolbar's back arrow closes this page.
            case android.R.id.home:
                finish();
                break;
            // Both cart menu ids open the cart screen.
            case R.id.shopping_car:
                Intent i = new Intent(this,ShoppingCart.class);
                startActivity(i);
                break;
            case R.id.red_shopping_car:
                Intent intent = new Intent(this,ShoppingCart.class);
                startActivity(intent);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with onPause so the stats library sees the span during which this page is in
        // front.
        StatService.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatService.onPause(this);
    }

    @Override
    protected void onDestroy() {
        // 关闭后应用和静态字段不再持有本页
        if (instance == this) {
            instance = null;
        }
        application.setFruitHandler(null);
        super.onDestroy();
    }

    /**
     * Refresh hook held by the application: on what 0 it reloads the shared cart and redraws the
     * badge; other codes are ignored.
     */
    public final class MyFruitcHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what==0){
                shoppingItemBeans = application.getShoppingItemBeans();
                invalidateOptionsMenu();
            }
        }
    }

}
