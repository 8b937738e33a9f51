/*
 * Shows the cart kept in the application object, totals it, and collects a reservation time and a
 * service address before placing an order. A time comes from a DateDialog. An address comes from
 * the cached address list, from a server query, or from a picker screen whose result arrives in
 * onActivityResult. The pay button becomes clickable only once both a time and an address are set
 * and the cart is non-empty. After a confirm dialog, placeOrder posts the order, and its success
 * triggers a PUT that marks the used address as default. Only that second success clears the
 * shared cart, closes this screen and notifies the main and order handlers. MyScHandler is
 * registered with the application so other code can make this screen recompute its total.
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alvano.mayi.R;
import com.alvano.mayi.adapter.ShoppingAdapter;
import com.alvano.mayi.application.AntApplication;
import com.alvano.mayi.bean.AddressBean;
import com.alvano.mayi.bean.FruitBean;
import com.alvano.mayi.bean.ShoppingItemBean;
import com.alvano.mayi.bean.UserBean;
import com.alvano.mayi.fragment.OrderFragment;
import com.alvano.mayi.tools.Constants;
import com.alvano.mayi.tools.HttpConnectionUtils;
import com.alvano.mayi.tools.HttpHandler;
import com.alvano.mayi.ui.DateDialog;
import com.alvano.mayi.ui.SwipeListView;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

public class ShoppingCart extends ActionBarActivity {

    /**
     * Used as the request code when opening an address picker, and onActivityResult compares the
     * returned result code (not the request code) against it to detect a picked address.
     */
    public static final int REQUSET = 1;
    /**
     * Built at construction time with this activity as context; onCreate registers it under
     * Constants.APP_ID.
     */
    final IWXAPI msgApi = WXAPIFactory.createWXAPI(this, null);
    /**
     * Tag passed to HttpConnectionUtils so the reply to the order POST lands in the PLACEORDER
     * case of mhandler.
     */
    private final int PLACEORDER = 6;
    /**
     * Tag for the reply to the PUT that marks the address as default; it is handled in the
     * ALTER_ADDRESS case.
     */
    private final int ALTER_ADDRESS = 8;
    private SwipeListView list;
    private MainActivity.MyMainHandler mHandler;
    private AntApplication application;
    private TextView money;
    private final String ANT_NAME = "ant";
    private final String TOKEN = "token";
    private SharedPreferences appPrefs = null;
    private List<FruitBean> fruitBeans = new ArrayList<FruitBean>();
    private List<ShoppingItemBean> shoppingItemBeans = new ArrayList<ShoppingItemBean>();
    /**
     * Tag for the reply to the address-list GET; it is handled in the GET_ADDRESS case.
     */
    private final int GET_ADDRESS = 7;
    /**
     * Stays null while no address is chosen; every check that enables the pay button requires it
     * to be non-null, and placeOrder sends it as the order's address text.
     */
    private String address = null;
    /**
     * Server id of the chosen address, used by alterAddress to build the URL of the address to
     * mark as default.
     */
    private int addressId;
    private TextView address_left;
    private TextView type_left;
    private List<AddressBean> addressBeans;
    private UserBean userBean;
    private TextView pay;
    /**
     * Stays null until a time is picked in the DateDialog; placeOrder sends it as reserve_time.
     */
    private String selectdate = null;
    /**
     * Receives success replies of all three requests, keyed by their tag, and drives the order
     * flow: order placed, then address set as default, then cart cleared.
     */
    private Handler mhandler = new HttpHandler(this) {

        @Override
        protected void succeed(JSONObject jObject, int number) {
            super.succeed(jObject, number);
            switch (number) {
                case PLACEORDER:
                    //下单成功
                    alterAddress();
                    break;
                case ALTER_ADDRESS:
                    //修改默认地址成功
                    if (FruitView.instance != null) {
                        // Closes the FruitView screen if one is alive, so the user does not return
                        // to it after ordering.
                        FruitView.instance.finish();
                    }
                    // The cart list is cleared in place and then stored back on the application,
                    // so every screen reading the shared cart sees it empty.
                    shoppingItemBeans.clear();
                    application.setShoppingItemBeans(shoppingItemBeans);
                    // finish() only schedules the close, so the handler notifications below still
                    // run.
                    finish();
                    mHandler = application.getMainHandler();
                    if (mHandler != null) {
                        Message msg = new Message();
                        msg.what = 9;
                        // handleMessage is called directly rather than through sendMessage, so the
                        // main handler reacts synchronously, inside this callback.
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
                    //获取用户收货地址
                    try {
                        JSONArray jsonArray = jObject.getJSONArray("addresses");
                        addressBeans = new ArrayList<AddressBean>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                            int id = jsonObject.getInt("id");
                            String position = jsonObject.getString("position");
                            String province = jsonObject.getString("province");
                            String city = jsonObject.getString("city");
                            String address1 = jsonObject.getString("address");
                            String addressDetail = jsonObject.getString("address_detail");
                            int if_default = jsonObject.getInt("if_default");
                            // An entry with if_default 1 becomes the current address; if several
                            // are flagged, the last one wins; if none is, address keeps its
                            // previous value.
                            if (if_default == 1) {
                                address = address1 + addressDetail;
                                addressId = id;
                                address_left.setText(address);
                            }
                            AddressBean addressBean = new AddressBean(id, position, province, city, address1, addressDetail, if_default);
                            addressBeans.add(addressBean);
                        }
                        // Caching the list lets later openings of this screen read addresses from
                        // the application instead of querying again.
                        application.setAddressBeans(addressBeans);
                    } catch (Exception e) {
                        // A malformed entry stops the loop; the list parsed so far is neither
                        // stored on the application nor shown.
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shopping_view);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.shopping_car);
        toolbar.setNavigationIcon(R.mipmap.ic_menu_back);
        toolbar.setTitleTextColor(Color.parseColor("#ffffff"));
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        application = (AntApplication) getApplication();
        // 设置service Handler
        application.setCartHandler(new MyScHandler());
        money = (TextView) findViewById(R.id.money);

        mHandler = application.getMainHandler();
        shoppingItemBeans = application.getShoppingItemBeans();
        // If the application holds no cart list, the money view keeps its layout text and the
        // adapter below gets a null list.
        if (shoppingItemBeans != null) {
            BigDecimal total = null;
            // Each line adds price × count, rounded to 2 places; for example 12.50 × 2 + 3.80 × 1
            // gives 25.00 + 3.80 = 28.80. An empty list leaves total null, and the display falls
            // back to "0".
            for (int i = 0; i < shoppingItemBeans.size(); i++) {
                if (total != null) {
                    total = total.add(multiply(shoppingItemBeans.get(i).getPrice(), shoppingItemBeans.get(i).getCount()));
                } else {
                    total = multiply(shoppingItemBeans.get(i).getPrice(), shoppingItemBeans.get(i).getCount());
                }
            }
            if (total != null) {
                // Trailing zeros go, so 39.00 is shown as 39 and 25.90 as 25.9.
                money.setText(total.stripTrailingZeros().toPlainString());
            } else {
                money.setText("0");
            }
        }
        fruitBeans = application.getFruitBeans();
        list = (SwipeListView) findViewById(R.id.fruit_list);
        ShoppingAdapter adapter = new ShoppingAdapter(this, shoppingItemBeans);
        list.setAdapter(adapter);

        appPrefs = getSharedPreferences(ANT_NAME, MODE_PRIVATE);
        address_left = (TextView) findViewById(R.id.address_left);
        pay = (TextView) findViewById(R.id.pay);
        type_left = (TextView) findViewById(R.id.type_left);
        RelativeLayout time_rel = (RelativeLayout) findViewById(R.id.time_rel);
        time_rel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                //得到WINDOW窗口
                DisplayMetrics dm = new DisplayMetrics();
                ShoppingCart.this.getWindowManager().getDefaultDisplay().getMetrics(dm);
                //得到窗口高宽
                int width = dm.widthPixels;
                int height = dm.heightPixels;
                // Reads the current date and hour on each click, so the earliest day offered
                // follows the moment the dialog opens.
                Calendar c = Calendar.getInstance();

                int currentYear = c.get(Calendar.YEAR);
                int currentMonth = c.get(Calendar.MONTH);
                int currentDate = c.get(Calendar.DATE);
                int todayOfWeek = c.get(Calendar.DAY_OF_WEEK);
                int hour = c.get(Calendar.HOUR_OF_DAY);
                // From 20:00 on, the earliest day offered is two days ahead instead of one.
                // Calendar.MONTH is zero-based, hence currentMonth + 1.
                if (hour > 19) {
                    final DateDialog dateDialog = new DateDialog(ShoppingCart.this, new DateDialog.PriorityListener() {
                        @Override
                        public void refreshPriorityUI(String date, String month,
                                                      String year, String day, String hours, String mins) {
                            // The reservation time is built by plain string concatenation of the
                            // dialog's fields in year, month, day, hour, minute order, followed by
                            // "00" for the seconds.
                            selectdate = year + month + date + hours + mins + "00";
                            type_left.setText(day + hours + "时" + mins + "分");
                            // 可支付以后
                            if (shoppingItemBeans != null && address != null && shoppingItemBeans.size() > 0) {
                                pay.setClickable(true);
                                pay.setBackgroundResource(R.color.purple);
                            }
                        }
                    }, currentYear, currentMonth + 1, currentDate + 2, 0, width, height, "选择预约时间", todayOfWeek, true);

                    Window window = dateDialog.getWindow();
                    window.setGravity(Gravity.BOTTOM);

                    window.setWindowAnimations(R.style.dialogstyle);
                    dateDialog.setCancelable(true);
                    dateDialog.show();
                } else {
                    final DateDialog dateDialog = new DateDialog(ShoppingCart.this, new DateDialog.PriorityListener() {
                        @Override
                        public void refreshPriorityUI(String date, String month,
                                                      String year, String day, String hours, String mins) {
                            selectdate = year + month + date + hours + mins + "00";
                            type_left.setText(day + hours + "时" + mins + "分");
                            // 可支付以后
                            if (shoppingItemBeans != null && address != null && shoppingItemBeans.size() > 0) {
                                pay.setClickable(true);
                                pay.setBackgroundResource(R.color.purple);
                            }
                        }
                    }, currentYear, currentMonth + 1, currentDate + 1, 0, width, height, "选择预约时间", todayOfWeek, false);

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
                // The address is reset before opening a picker; if the picker returns without a
                // result, onActivityResult re-derives it from the cached list.
                address = null;
                Intent intent = null;
                // With cached addresses the user chooses from the list screen (extra mark set to
                // 1); with none, the map screen is opened to enter a first address.
                if (addressBeans != null && addressBeans.size() != 0) {
                    //  已经输入过地址
                    intent = new Intent(ShoppingCart.this, CommonAddressView.class);
                    intent.putExtra("mark", 1);
                } else {
                    intent = new Intent(ShoppingCart.this, MapView.class);
                }
                startActivityForResult(intent, REQUSET);
            }
        });
        msgApi.registerApp(Constants.APP_ID);
        pay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Rows with count 0 may still sit in the list, so at least one non-zero count is
                // required before ordering.
                boolean hasItems = false;
                for (int i = 0; i < shoppingItemBeans.size(); i++) {
                    if (shoppingItemBeans.get(i).getCount() != 0) {
                        hasItems = true;
                    }
                }
                if (hasItems) {
                    userBean = application.getUserBean();
                    if (userBean != null) {
                        // A phone that is null, empty or the literal text "null" counts as not
                        // logged in, and the user is sent to the registration screen.
                        if (userBean.getPhone() != null && !"".equals(userBean.getPhone()) && !"null".equals(userBean.getPhone())) {
                            AlertDialog confirmDialog = new AlertDialog.Builder(ShoppingCart.this).create();
                            // 设置对话框标题
                            confirmDialog.setTitle("温馨提示");
                            // 设置对话框消息
                            confirmDialog.setMessage("主人，确定要预约吗？");
                            // 添加选择按钮并注册监听
                            confirmDialog.setButton("确定", listener);
                            // The negative button shares the listener, which ignores it, so the
                            // dialog simply closes.
                            confirmDialog.setButton2("取消", listener);
                            // 显示对话框
                            confirmDialog.show();
                        } else {
                            Toast.makeText(ShoppingCart.this, "请先登录后再下单", Toast.LENGTH_LONG).show();
                            Intent intent = new Intent(ShoppingCart.this, RegisterView.class);
                            startActivity(intent);
                        }
                    } else {
                        Toast.makeText(ShoppingCart.this, "请先登录后再下单", Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(ShoppingCart.this, RegisterView.class);
                        startActivity(intent);
                    }
                } else {
                    Toast.makeText(ShoppingCart.this, "请选择至少一个商品", Toast.LENGTH_LONG).show();
                }
            }
        });
        // Starts disabled; the time dialog callback and onActivityResult enable it once a time, an
        // address and a non-empty cart are all present.
        pay.setClickable(false);
        addressBeans = application.getAddressBeans();
        // The first cached address flagged as default is used; if none is flagged, address stays
        // null. With no cached addresses, queryAddress fetches them and mhandler fills the view.
        if (addressBeans != null && addressBeans.size() != 0) {
            //已经存在地址
            for (int i = 0; i < addressBeans.size(); i++) {
                if (addressBeans.get(i).getIf_default() == 1) {
                    address = addressBeans.get(i).getAddress() + addressBeans.get(i).getAddress_detail();
                    addressId = addressBeans.get(i).getId();
                    address_left.setText(address);
                    break;
                }
            }
        } else {
            queryAddress();
        }

    }

    /**
     * Sends a PUT that marks addressId as the user's default address, authenticated with the token
     * stored in the "ant" preferences.
     */
    private void alterAddress() {
        String url = "https://api.shop.example/app/users/" + SplashyView.uuid + "/addresses/" + addressId + "/default";
        HttpConnectionUtils connection = new HttpConnectionUtils(mhandler, ALTER_ADDRESS);
        connection.put(url, null, appPrefs.getString(TOKEN, null));
    }

    /**
     * Sends a GET for the user's addresses; the reply is parsed in the GET_ADDRESS case of
     * mhandler.
     */
    private void queryAddress() {
        String url = "https://api.shop.example/app/users/" + SplashyView.uuid + "/addresses";
        HttpConnectionUtils connection = new HttpConnectionUtils(mhandler, GET_ADDRESS);
        connection.get(url, appPrefs.getString(TOKEN, null));
    }

    /**
     * Only the positive button places an order, using the time currently held in selectdate.
     */
    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case AlertDialog.BUTTON_POSITIVE:// "确定"按钮下单
                    placeOrder(selectdate);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * new BigDecimal(double) keeps the exact binary value, so 0.1 becomes
     * 0.1000000000000000055511151231257827….
     */
    public static BigDecimal getBigDecimal(double value) {
        return new BigDecimal(value);
    }

    //double类型相乘
    public static BigDecimal multiply(double value1, double value2) {
        BigDecimal b1 = getBigDecimal(value1);
        BigDecimal b2 = getBigDecimal(value2);
        return b1.multiply(b2).setScale(2, BigDecimal.ROUND_HALF_EVEN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The switch is on resultCode: a picker that returns REQUSET supplies the address text and
        // id in its extras.
        switch (resultCode) {
            case REQUSET:
                //获取返回的地址
                Bundle b = data.getExtras();
                address = b.getString("address");
                addressId = b.getInt("id");
                System.out.println(address);
                address_left.setText(address);
                // 可支付以后
                if (shoppingItemBeans != null && selectdate != null && shoppingItemBeans.size() > 0) {
                    pay.setClickable(true);
                    pay.setBackgroundResource(R.color.purple);
                }
                break;

            default:
                // Any other result (a cancelled picker, for example) falls back to the default
                // entry in the cached addresses, which the picker screens may have changed.
                addressBeans = application.getAddressBeans();
                address = null;
                if (addressBeans != null && addressBeans.size() > 0) {
                    //已经存在地址
                    for (int i = 0; i < addressBeans.size(); i++) {
                        if (addressBeans.get(i).getIf_default() == 1) {
                            address = addressBeans.get(i).getAddress() + addressBeans.get(i).getAddress_detail();
                            addressId = addressBeans.get(i).getId();
                            address_left.setText(address);
                            break;
                        }
                    }
                    // 可支付以后
                    if (shoppingItemBeans != null && selectdate != null && shoppingItemBeans.size() > 0) {
                        pay.setClickable(true);
                        pay.setBackgroundResource(R.color.purple);
                    }
                }
                // With no default address, the placeholder prompt is shown, and the pay button is
                // disabled and drawn in the color two.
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
                // The toolbar's up arrow just closes this screen; the cart stays in the
                // application object.
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * 下单
     */
    private void placeOrder(String date) {
        HttpEntity entity = null;
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            // Service id and code come from the first entry of fruitBeans, so that list must hold
            // at least one element when an order is placed.
            jsonObject.put("service_id", fruitBeans.get(0).getService_id());
            jsonObject.put("service_code", fruitBeans.get(0).getService_code());
            jsonObject.put("reserve_time", date);
            jsonObject.put("address", address);
            JSONArray jsonArray = new JSONArray();
            // Only rows with a non-zero count are sent; for example counts 2, 0, 1 yield an items
            // array with two objects.
            for (int i = 0; i < shoppingItemBeans.size(); i++) {
                if (shoppingItemBeans.get(i).getCount() != 0) {
                    JSONObject jObject = new JSONObject();
                    jObject.put("item_id", shoppingItemBeans.get(i).getId());
                    jObject.put("item_code", shoppingItemBeans.get(i).getItem_code());
                    jObject.put("unit_number", shoppingItemBeans.get(i).getCount());
                    jsonArray.put(jObject);
                }
            }
            jsonObject.put("items", jsonArray);
            // The body is encoded in UTF-8 so Chinese address text reaches the server intact.
            entity = new StringEntity(jsonObject.toString(), "utf-8");
        } catch (Exception e) {
            // If building the body throws, entity is still null when post is called below.
            e.printStackTrace();
        }
        String url = "https://api.shop.example/app/orders";
        HttpConnectionUtils httpConnectionUtils = new HttpConnectionUtils(mhandler, PLACEORDER);
        httpConnectionUtils.post(url, entity, appPrefs.getString(TOKEN, null));
    }

    /**
     * Recomputes the total the same way onCreate does, on request from outside this activity.
     */
    public final class MyScHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only message 0 is handled; any other code is ignored. Unlike onCreate, this path
            // does not check the cart list for null.
            if (msg.what == 0) {
                // 修改money
                BigDecimal total = null;
                for (int i = 0; i < shoppingItemBeans.size(); i++) {
                    if (total != null) {
                        total = total.add(multiply(shoppingItemBeans.get(i).getPrice(), shoppingItemBeans.get(i).getCount()));
                    } else {
                        total = multiply(shoppingItemBeans.get(i).getPrice(), shoppingItemBeans.get(i).getCount());
                    }
                }
                if (total != null) {
                    money.setText(total.stripTrailingZeros().toPlainString());
                } else {
                    money.setText("0");
                }
            }
        }
    }


}
