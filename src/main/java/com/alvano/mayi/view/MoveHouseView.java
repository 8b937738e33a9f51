/*
 * Runs the house-moving booking screen: it loads the service's priced items from the server, lets
 * the user pick one item, a route from MoveHouseLineView and a reservation time from a DateDialog,
 * then posts the order. The pay button stays disabled until an item, a route and a time are all
 * set. Each of the three input paths re-checks the other two, so the user may fill them in any
 * order. Every network reply comes back through the single mhandler, which branches on the request
 * code given to HttpConnectionUtils. A successful order starts a chain of calls that saves the
 * route's address, makes it the default, updates the shared address list in AntApplication and
 * closes the screen.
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

public class MoveHouseView extends ActionBarActivity {

    /**
     * Request codes that tag the address-save and make-default calls; mhandler's switch uses them
     * to pick the next step of the post-order chain.
     */
    private static final int ADD_ADDRESS = 7;

    private static final int ALTER_ADDRESS = 8;

    /**
     * Sent as the request code when opening the route screen, but onActivityResult compares it
     * with the result code, so the route screen must finish with result code 1 for its extras to
     * be read.
     */
    public static final int REQUSET = 1;

    /**
     * Tags for the item-list query and the order post; HttpConnectionUtils hands them back as the
     * number argument of mhandler's succeed.
     */
    private final int GETSERVER = 5;

    private final int PLACEORDER = 6;

    /**
     * Preferences file name and key for the auth token sent with every request; if no token is
     * stored, the calls receive null.
     */
    private final String ANT_NAME = "ant";
    private final String TOKEN = "token";

    private AntApplication application;

    private UserBean userBean;

    private SharedPreferences appPrefs = null;

    /**
     * First bound to R.id.price to show the service title, then rebound in onCreate to R.id.money;
     * from then on the checkbox listeners write the selected item's price here.
     */
    private TextView price;

    /**
     * Starts unclickable; it turns clickable with the purple background only when an item, a route
     * and a time are all present, and goes back to grey (color two) when no box is checked.
     */
    private TextView pay;

    private CheckBox one;

    private CheckBox two;

    private CheckBox three;

    /**
     * Route summary text; it is set in onActivityResult together with distance, so both are null
     * or both are set.
     */
    private String address = null;

    private TextView address_left;

    private TextView type_left;

    /**
     * Reservation stamp from the date dialog; null until a time is picked, which keeps pay
     * disabled, and later sent as reserve_time.
     */
    private String selectdate = null;

    /**
     * Items sorted by sort_no; indexes 0, 1 and 2 map to checkboxes one, two and three, to the
     * rows filled by updateView and to the entries built in placeOrder.
     */
    private List<ServiceBean> serviceBeans = new ArrayList<ServiceBean>();

    private TextView one_price_money;

    private TextView two_price_money;

    private TextView three_price_money;

    private TextView one_text;

    private TextView two_text;

    private TextView three_text;

    /**
     * The application's service entry whose code is "04"; it stays null if none matches, which
     * skips the title, banner and banner click.
     */
    private ServicesBean servicesBean;

    private TextView one_unit;

    private TextView two_unit;

    private TextView three_unit;

    /**
     * The main screen's handler; it is read again after the order chain ends, before being sent a
     * refresh message.
     */
    private MainActivity.MyMainHandler mHandler;

    /**
     * Filled only from the route screen's result; while distance is null, pay stays disabled.
     */
    private Double distance = null;

    private String origin = null;

    private String destination = null;

    /**
     * Address returned by the route screen; after the order succeeds it is posted as a new user
     * address and made the default.
     */
    private AddressBean addressBean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.move_house_view);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.mipmap.ic_menu_back);
        toolbar.setTitle(R.string.move_house);
        toolbar.setTitleTextColor(Color.parseColor("#ffffff"));
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        ImageLoader imageLoader = new ImageLoader(this);
        // Analytics are configured before any other setup, so the session tracked in onResume has
        // its key and send strategy set.
        initCount();
        application = (AntApplication) getApplication();
        userBean = application.getUserBean();
        price = (TextView) findViewById(R.id.price);
        one_price_money = (TextView) findViewById(R.id.one_price_money);
        two_price_money = (TextView) findViewById(R.id.two_price_money);
        three_price_money = (TextView) findViewById(R.id.three_price_money);
        one_text = (TextView) findViewById(R.id.one_text);
        two_text = (TextView) findViewById(R.id.two_text);
        three_text = (TextView) findViewById(R.id.three_text);
        one_unit = (TextView) findViewById(R.id.one_unit);
        two_unit = (TextView) findViewById(R.id.two_unit);
        three_unit = (TextView) findViewById(R.id.three_unit);
        List<ServicesBean> servicesBeans = application.getServicesBeans();
        // No break, so if several entries carry the code, the last one wins.
        for (int i = 0; i < servicesBeans.size(); i++) {
            if (servicesBeans.get(i).getCode().equals("04")) {
                servicesBean = servicesBeans.get(i);
            }
        }
        RelativeLayout top_rel = (RelativeLayout) findViewById(R.id.top_rel);
        final int displayWidth = this.getWindowManager().getDefaultDisplay()
                .getWidth();
        ImageView img = (ImageView) findViewById(R.id.img);
        ViewBean viewBean = application.getViewBean();
        // Scales the banner to full screen width while keeping the aspect ratio from ViewBean: for
        // example, a 1080 px display and a 720×300 image give scale 1.5 and a height of 450.
        if (viewBean != null) {
            float scale = (float) displayWidth / (float) viewBean.getWidth();
            LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) top_rel.getLayoutParams();
            linearParams.height = (int) (viewBean.getHeight() * scale);
            linearParams.width = displayWidth;
            top_rel.setLayoutParams(linearParams);
        }
        if (servicesBean != null) {
            price.setText(servicesBean.getTitle());
            imageLoader.DisplayImage(servicesBean.getSlide_image(), img, displayWidth);
            // Tapping the banner opens the service's content page in IndexWebView, passing the
            // service name as the title.
            top_rel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MoveHouseView.this, IndexWebView.class);
                    Bundle b = new Bundle();
                    b.putString("title", servicesBean.getName());
                    b.putString("url", servicesBean.getContent_url());
                    intent.putExtras(b);
                    startActivity(intent);
                }
            });
        }
        mHandler = application.getMainHandler();
        appPrefs = this.getSharedPreferences(ANT_NAME, MODE_PRIVATE);
        address_left = (TextView) findViewById(R.id.address_left);
        // Rebinding here means the title set above stays in R.id.price, while every later price
        // update goes to R.id.money.
        price = (TextView) findViewById(R.id.money);
        one = (CheckBox) findViewById(R.id.checkBox_one);
        two = (CheckBox) findViewById(R.id.checkBox_two);
        three = (CheckBox) findViewById(R.id.checkBox_three);
        // The three listeners make the boxes act as radio buttons. Checking one unchecks the
        // others, which fires their else branches; those see the newly checked box and so skip the
        // reset to ￥0.
        one.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Only size is checked, so this line relies on the list holding at least as
                    // many items as the box's index.
                    if (serviceBeans != null && serviceBeans.size() > 0) {
                        price.setText("￥" + String.valueOf(serviceBeans.get(0).getPrice()));
                    }
                    two.setChecked(false);
                    three.setChecked(false);
                    if (distance != null && selectdate != null) {
                        pay.setClickable(true);
                        pay.setBackgroundResource(R.color.purple);
                    }

                } else {
                    // The price resets and pay is disabled only when this box was cleared and no
                    // other box is checked, which happens when the user unchecks the selected item
                    // directly.
                    if (!two.isChecked() && !three.isChecked()) {
                        price.setText("￥0");
                        pay.setClickable(false);
                        pay.setBackgroundResource(R.color.two);
                    }

                }
            }
        });
        two.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (serviceBeans != null && serviceBeans.size() > 0) {
                        price.setText("￥" + String.valueOf(serviceBeans.get(1).getPrice()));
                    }

                    one.setChecked(false);
                    three.setChecked(false);
                    if (distance != null && selectdate != null) {
                        pay.setClickable(true);
                        pay.setBackgroundResource(R.color.purple);
                    }

                } else {
                    if (!one.isChecked() && !three.isChecked()) {
                        price.setText("￥0");
                        pay.setClickable(false);
                        pay.setBackgroundResource(R.color.two);
                    }

                }
            }
        });
        three.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (serviceBeans != null && serviceBeans.size() > 0) {
                        price.setText("￥" + String.valueOf(serviceBeans.get(2).getPrice()));
                    }
                    two.setChecked(false);
                    one.setChecked(false);
                    // This box tests address instead of distance; both are assigned together in
                    // onActivityResult, so the condition has the same effect.
                    if (address != null && selectdate != null) {
                        pay.setClickable(true);
                        pay.setBackgroundResource(R.color.purple);
                    }

                } else {
                    if (!one.isChecked() && !two.isChecked()) {
                        price.setText("￥0");
                        pay.setClickable(false);
                        pay.setBackgroundResource(R.color.two);
                    }

                }
            }
        });

        type_left = (TextView) findViewById(R.id.type_left);

        RelativeLayout time_rel = (RelativeLayout) findViewById(R.id.time_rel);
        // Opens a bottom-anchored date/time picker whose first offered day depends on the current
        // hour.
        time_rel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);
                int width = dm.widthPixels;
                int height = dm.heightPixels;
                int currentYear;
                int currentMonth;
                int currentDate;
                int todayOfWeek;
                int hour;
                DateDialog dateDialog;
                Window window;
                Calendar c = Calendar.getInstance();
                currentYear = c.get(Calendar.YEAR);
                currentMonth = c.get(Calendar.MONTH);
                currentDate = c.get(Calendar.DAY_OF_MONTH);
                todayOfWeek = c.get(Calendar.DAY_OF_WEEK);
                hour = c.get(Calendar.HOUR_OF_DAY);

                // From 20:00 on the earliest bookable day is the day after tomorrow
                if (hour > 19) {
                    // Calendar.MONTH is zero-based, so one is added before passing it. The day is
                    // today plus two, and the final flag is true here but false in the other
                    // branch.
                    dateDialog = new DateDialog(MoveHouseView.this,
                            new DateDialog.PriorityListener() {

                                @Override
                                public void refreshPriorityUI(String date, String months,
                                                              String years, String weekofday, String hours, String mins) {
                                    // Concatenates year, month, day, hour and minute as the dialog
                                    // supplies them, with the seconds fixed to "00"; the type_left
                                    // label uses the weekday and time instead.
                                    selectdate = years + months + date + hours + mins + "00";
                                    type_left.setText(weekofday + hours + "时" + mins + "分");

                                    // The date callback finishes the enable check from its side:
                                    // the route must exist and some item must be checked.
                                    if (distance != null) {
                                        if (two.isChecked() || three.isChecked() || one.isChecked()) {
                                            pay.setClickable(true);
                                            pay.setBackgroundResource(R.color.purple);
                                        }

                                    }
                                }
                            }, currentYear, currentMonth + 1, currentDate + 2, 0, width, height,
                            "选择预约时间", todayOfWeek, true);
                    window = dateDialog.getWindow();
                    window.setGravity(Gravity.BOTTOM);
                    window.setWindowAnimations(R.style.dialogstyle);
                    dateDialog.setCancelable(true);
                    dateDialog.show();
                } else {
                    // Same dialog as above but starting tomorrow, with the final flag false.
                    dateDialog = new DateDialog(MoveHouseView.this,
                            new DateDialog.PriorityListener() {

                                @Override
                                public void refreshPriorityUI(String date, String months,
                                                              String years, String weekofday, String hours, String mins) {
                                    selectdate = years + months + date + hours + mins + "00";
                                    type_left.setText(weekofday + hours + "时" + mins + "分");
                                    if (distance != null) {
                                        if (two.isChecked() || three.isChecked() || one.isChecked()) {
                                            pay.setClickable(true);
                                            pay.setBackgroundResource(R.color.purple);
                                        }

                                    }
                                }
                            }, currentYear, currentMonth + 1, currentDate + 1, 0, width, height,
                            "选择预约时间", todayOfWeek, false);
                    window = dateDialog.getWindow();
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
                Intent intent = new Intent(MoveHouseView.this, MoveHouseLineView.class);
                // The result comes back through onActivityResult, which reads distance, endpoints
                // and an AddressBean from the extras.
                startActivityForResult(intent, REQUSET);
            }
        });

        pay = (TextView) findViewById(R.id.pay);
        pay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The user is read again at click time, because a login done in RegisterView after
                // onCreate updates the application's UserBean.
                userBean = application.getUserBean();
                if (userBean != null) {
                    // A null phone, an empty phone or the literal text "null" all count as not
                    // logged in and send the user to registration.
                    if (userBean.getPhone() != null && !"".equals(userBean.getPhone()) && !"null".equals(userBean.getPhone())) {
                        AlertDialog confirmDialog = new AlertDialog.Builder(MoveHouseView.this).create();
                        confirmDialog.setTitle("温馨提示");
                        confirmDialog.setMessage("主人，确定要预约吗？");
                        // Both buttons share one listener, which places the order only on
                        // BUTTON_POSITIVE.
                        confirmDialog.setButton("确定", listener);
                        confirmDialog.setButton2("取消", listener);
                        confirmDialog.show();
                    } else {
                        Toast.makeText(MoveHouseView.this, "请先登录后再下单", Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(MoveHouseView.this, RegisterView.class);
                        startActivity(intent);
                    }

                } else {
                    Toast.makeText(MoveHouseView.this, "请先登录后再下单", Toast.LENGTH_LONG).show();
                    Intent intent = new Intent(MoveHouseView.this, RegisterView.class);
                    startActivity(intent);
                }

            }
        });
        // Disabled until all three inputs exist; the checkbox, date and route handlers enable it
        // later.
        pay.setClickable(false);
        // Fetches the item list; the reply arrives in mhandler under GETSERVER and fills the three
        // rows.
        queryService("04");
    }

    /**
     * Sets up the StatService analytics: app key, enabled state, immediate log sending on app
     * start, and debug logging.
     */
    private void initCount() {
        StatService.setAppKey(Constants.COUNT_APP_KEY);
        StatService.setOn(this, 1);
        StatService.setLogSenderDelayed(0);
        StatService.setSendLogStrategy(this, SendStrategyEnum.APP_START, 0);
        StatService.setDebugOn(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (resultCode) {
            case REQUSET:
                Bundle b = data.getExtras();
                // Bundle.getDouble returns 0.0 when the key is absent, and autoboxing makes
                // distance non-null even then, which counts as a route having been chosen.
                distance = b.getDouble("distance");
                origin = b.getString("start");
                destination = b.getString("end");
                address_left.setText(distance + "公里");
                // Human-readable summary; besides being the third checkbox's enable condition, it
                // is not read again in this class.
                address = "从" + origin + "到" + destination + "距离" + distance + "公里";
                addressBean = (AddressBean) b.getSerializable("addressBean");
                // Finishes the enable check from the route side: a time must be chosen and an item
                // checked.
                if (selectdate != null) {
                    if (two.isChecked() || three.isChecked() || one.isChecked()) {
                        pay.setClickable(true);
                        pay.setBackgroundResource(R.color.purple);
                    }

                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The toolbar's up arrow simply closes this screen.
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void queryService(String item) {
        // The region code comes from the first supported region; get(0) needs that list to be
        // non-empty.
        CurrentSupportsBean currentSupportsBean = application.getCurrentSupportsBeans().get(0);
        String urlString = "https://api.homeservice.example/services/" + item + "/items?region=" + currentSupportsBean.getCode();
        HttpConnectionUtils connectionUtils = new HttpConnectionUtils(mhandler, GETSERVER);
        connectionUtils.get(urlString, appPrefs.getString(TOKEN, null));
    }

    // Chain after ordering: save the address, then make it the default one
    private Handler mhandler = new HttpHandler(this) {
        // Called with the parsed reply and the tag of the request that produced it; each tag runs
        // one step, and the order tags start the next request themselves.
        @Override
        protected void succeed(JSONObject jObject, int number) {
            super.succeed(jObject, number);
            switch (number) {
                case GETSERVER:
                    // The same list object is reused, so the references already held by the
                    // checkbox listeners see the new items.
                    if (serviceBeans != null) {
                        serviceBeans.clear();
                    } else {
                        serviceBeans = new ArrayList<ServiceBean>();
                    }
                    try {
                        // Any missing or mistyped key throws JSONException. The list is then left
                        // partly filled and unsorted, and updateView is skipped.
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
                        // Sorting makes the checkbox-to-item mapping follow sort_no rather than
                        // the server's order.
                        Collections.sort(serviceBeans, new SortComparator());
                        application.setServiceBeans(serviceBeans);
                        updateView();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case PLACEORDER:
                    // Reached once the order post succeeds. If the route screen never supplied
                    // addressBean, the null access is caught here and the chain stops.
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("province", addressBean.getProvince());
                        jsonObject.put("position", addressBean.getPosition());
                        jsonObject.put("city", addressBean.getCity());
                        jsonObject.put("address", addressBean.getAddress());
                        jsonObject.put("address_detail", addressBean.getAddress_detail());

                        HttpEntity entity = new StringEntity(jsonObject.toString(), "utf-8");
                        // SplashyView.uuid identifies the user in the address URLs.
                        String urlString = "https://api.homeservice.example/app/users/" + SplashyView.uuid + "/addresses";
                        HttpConnectionUtils client = new HttpConnectionUtils(mhandler, ADD_ADDRESS);
                        client.post(urlString, entity, appPrefs.getString(TOKEN, null));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                case ADD_ADDRESS:
                    try {
                        // The id of the newly saved address is needed to build the make-default
                        // URL.
                        int id = jObject.getInt("id");
                        String urlString = "https://api.homeservice.example/app/users/" + SplashyView.uuid + "/addresses/" + id + "/default";
                        HttpConnectionUtils connectionUtils = new HttpConnectionUtils(mhandler, ALTER_ADDRESS);
                        // The make-default call is a PUT with no body; its reply comes back under
                        // ALTER_ADDRESS.
                        connectionUtils.put(urlString, null, appPrefs.getString(TOKEN, null));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case ALTER_ADDRESS:
                    // Mirrors the server change locally: every cached address loses its default
                    // flag, then the new one is added as the only default.
                    addressBean.setIf_default(1);
                    List<AddressBean> addressBeanList = application.getAddressBeans();
                    for (int i = 0; i < addressBeanList.size(); i++) {
                        addressBeanList.get(i).setIf_default(0);
                    }
                    addressBeanList.add(addressBean);
                    application.setAddressBeans(addressBeanList);
                    // finish only schedules the close, so the notifications below still run.
                    finish();
                    mHandler = application.getMainHandler();
                    if (mHandler != null) {
                        Message msg = new Message();
                        msg.what = 9;
                        // handleMessage is called directly, so the main screen's handler runs
                        // synchronously on this thread instead of through its message queue.
                        mHandler.handleMessage(msg);
                    }
                    OrderFragment.MyOrderHandler oHandler = application.getOrderHandler();
                    if (oHandler != null) {
                        Message msg = new Message();
                        msg.what = 0;
                        // The order list's handler is notified the same way, with code 0.
                        oHandler.handleMessage(msg);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Builds the order body from the chosen service, time, route and checked item, then posts it
     * tagged PLACEORDER. Any failure while building, such as a null servicesBean or distance, or
     * too few items, lands in the catch and nothing is sent.
     */
    private void placeOrder(String date) {
        HttpEntity stringEntity = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("service_id", servicesBean.getId());
            jsonObject.put("service_code", servicesBean.getCode());
            jsonObject.put("reserve_time", date);
            jsonObject.put("address", origin);
            JSONArray jsonArray = new JSONArray();
            // One entry per checked box, each with unit_number 1; because the boxes exclude each
            // other, normally exactly one entry is sent.
            if (one.isChecked()) {
                JSONObject itemObject = new JSONObject();
                itemObject.put("item_id", serviceBeans.get(0).getId());
                itemObject.put("item_code", serviceBeans.get(0).getItem_code());
                itemObject.put("unit_number", 1);
                jsonArray.put(itemObject);
            }
            if (two.isChecked()) {
                JSONObject itemObject = new JSONObject();
                itemObject.put("item_id", serviceBeans.get(1).getId());
                itemObject.put("item_code", serviceBeans.get(1).getItem_code());
                itemObject.put("unit_number", 1);
                jsonArray.put(itemObject);
            }
            if (three.isChecked()) {
                JSONObject itemObject = new JSONObject();
                itemObject.put("item_id", serviceBeans.get(2).getId());
                itemObject.put("item_code", serviceBeans.get(2).getItem_code());
                itemObject.put("unit_number", 1);
                jsonArray.put(itemObject);
            }
            jsonObject.put("items", jsonArray);
            JSONObject expand = new JSONObject();
            expand.put("move_house_origin", origin);
            expand.put("move_house_destination", destination);
            // The distance is rounded up to whole kilometres: 12.3 becomes 13, and 12.0 stays 12.
            int dis = (int) Math.ceil(distance);
            expand.put("move_house_distance", dis);
            // The nested object is sent as its JSON text, a string field, not as a nested object.
            jsonObject.put("expand", expand.toString());
            stringEntity = new StringEntity(jsonObject.toString(), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            // 订单内容没能组成（如服务项目尚未加载）时不下单
            return;
        }
        String urlString = "https://api.homeservice.example/app/orders";
        HttpConnectionUtils client = new HttpConnectionUtils(mhandler, PLACEORDER);
        client.post(urlString, stringEntity, appPrefs.getString(TOKEN, null));
    }

    /**
     * Dialog handler for the booking confirmation; cancel does nothing, so the dialog just closes.
     */
    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    placeOrder(selectdate);
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    break;
            }
        }
    };

    /**
     * Fills the three rows with price, name and unit from the first three sorted items; a reply
     * with fewer items throws here.
     */
    private void updateView() {
        one_price_money.setText("￥" + String.valueOf(serviceBeans.get(0).getPrice()));
        two_price_money.setText("￥" + String.valueOf(serviceBeans.get(1).getPrice()));
        three_price_money.setText("￥" + String.valueOf(serviceBeans.get(2).getPrice()));
        one_text.setText(serviceBeans.get(0).getName());
        two_text.setText(serviceBeans.get(1).getName());
        three_text.setText(serviceBeans.get(2).getName());
        one_unit.setText("/" + serviceBeans.get(0).getUnit());
        two_unit.setText("/" + serviceBeans.get(1).getUnit());
        three_unit.setText("/" + serviceBeans.get(2).getUnit());
    }

    /**
     * Orders items by ascending sort_no: for sort_no 3 and 1 the difference is 2, so the first
     * item sorts after the second.
     */
    public class SortComparator implements Comparator<ServiceBean> {
        @Override
        public int compare(ServiceBean lhs, ServiceBean rhs) {
            return lhs.getSort_no() - rhs.getSort_no();
        }
    }

    /**
     * StatService.onResume and onPause are paired so that analytics can track the time spent on
     * this screen.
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
}
