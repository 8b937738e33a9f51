/*
 * Lets the user book one service: it takes the service whose code is "03" from the application's
 * cached list, loads that service's priced items from the server, and then collects three inputs.
 * These are one item (chosen through three mutually exclusive checkboxes), a booking time from
 * DateDialog, and a service address. The pay button becomes clickable only when address,
 * selectdate and a checked box are all set, and every listener that can complete that trio checks
 * it again. All network replies arrive in mhandler, keyed by the request code each call was sent
 * with: GETSERVER fills serviceBeans, GET_ADDRESS fills addressBeans, and a confirmed order runs
 * PLACEORDER and then ALTER_ADDRESS, after which the activity finishes and notifies the main and
 * order handlers. User, address and service lists are shared with other screens through
 * AntApplication.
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

/**
 * Extends ActionBarActivity so the toolbar can serve as the support action bar, whose up arrow is
 * handled in onOptionsItemSelected.
 */
public class NewHomeView extends ActionBarActivity {
    /**
     * Passed as request codes to startActivityForResult, but onActivityResult compares them
     * against the result code the child activity returns, so child screens must finish with these
     * values.
     */
    public static final int REQUSET = 1;
    public static final int LOGIN = 2;
    /**
     * GETSERVER, PLACEORDER, ALTER_ADDRESS and GET_ADDRESS are handed to HttpConnectionUtils and
     * come back as the number argument of mhandler.succeed, which is how a reply is matched to its
     * request.
     */
    private final int GETSERVER = 5;
    private final int PLACEORDER = 6;
    private final int ALTER_ADDRESS = 8;
    /**
     * Name of the private preferences file; every request reads the TOKEN entry from it at send
     * time, so a token saved after login is picked up without restarting the screen.
     */
    private final String ANT_NAME = "ant";
    private final String TOKEN = "token";
    private AntApplication application;
    private UserBean userBean;
    private TextView money;
    private CheckBox one;
    private CheckBox two;
    private CheckBox three;
    private TextView one_text;
    private TextView two_text;
    private TextView three_text;
    private TextView suggest1;
    private TextView suggest2;
    private TextView suggest3;
    /**
     * A null address means no service address is chosen yet; it gates the pay button together with
     * selectdate and the checkboxes.
     */
    private String address = null;
    /**
     * Built by the DateDialog callbacks and sent as reserve_time; null until the user picks a
     * time.
     */
    private String selectdate = null;
    private TextView address_left;
    private TextView type_left;
    private ServicesBean servicesBean;
    private SharedPreferences appPrefs = null;
    /**
     * Kept sorted by sort_no so that index 0, 1 and 2 line up with checkboxes one, two and three
     * in the price display, updateView and placeOrder.
     */
    private List<ServiceBean> serviceBeans = new ArrayList<ServiceBean>();
    private TextView pay;

    private final int GET_ADDRESS = 7;
    private MainActivity.MyMainHandler mHandler;
    /**
     * Id of the address that will be sent and then marked as default through alterAddress after an
     * order succeeds.
     */
    private int addressId;

    /**
     * Cached address list; whether it is empty decides between MapView and CommonAddressView when
     * the address row is tapped.
     */
    private List<AddressBean> addressBeans;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_home_view);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.mipmap.ic_menu_back);
        toolbar.setTitle(R.string.new_home);
        toolbar.setTitleTextColor(Color.parseColor("#ffffff"));
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // One loader instance serves only the header image below.
        ImageLoader imageLoader = new ImageLoader(this);
        // 百度统计
        initCount();
        application = (AntApplication) getApplication();
        userBean = application.getUserBean();
        TextView price = (TextView) findViewById(R.id.price);
        money = (TextView) findViewById(R.id.money);
        one_text = (TextView) findViewById(R.id.one_text);
        two_text = (TextView) findViewById(R.id.two_text);
        three_text = (TextView) findViewById(R.id.three_text);
        suggest1 = (TextView) findViewById(R.id.suggest1);
        suggest2 = (TextView) findViewById(R.id.suggest2);
        suggest3 = (TextView) findViewById(R.id.suggest3);
        // Scans the whole list without breaking, so if several entries have code "03" the last one
        // wins; if none match, servicesBean stays null and the title, image and click-through are
        // skipped.
        List<ServicesBean> servicesBeans = application.getServicesBeans();
        for (int i = 0; i < servicesBeans.size(); i++) {
            if (servicesBeans.get(i).getCode().equals("03")) {
                servicesBean = servicesBeans.get(i);
            }
        }
        RelativeLayout top_rel = (RelativeLayout) findViewById(R.id.top_rel);
        int displayWidth = getWindowManager().getDefaultDisplay().getWidth();
        ImageView img = (ImageView) findViewById(R.id.img);
        ViewBean viewBean = application.getViewBean();
        // Scales the header to full screen width while keeping the image's aspect ratio, e.g. a
        // 720x360 image on a 1080-pixel display gives scale 1.5 and a height of 540.
        if (viewBean != null) {
            float scale = (float) displayWidth / (float) viewBean.getWidth();
            LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) top_rel.getLayoutParams();
            linearParams.height = (int) ((float) viewBean.getHeight() * scale);
            linearParams.width = displayWidth;
            top_rel.setLayoutParams(linearParams);
        }
        if (servicesBean != null) {
            price.setText(servicesBean.getTitle());
            imageLoader.DisplayImage(servicesBean.getSlide_image(), img, displayWidth);
            top_rel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(NewHomeView.this, IndexWebView.class);
                    Bundle b = new Bundle();
                    b.putString("title", servicesBean.getName());
                    b.putString("url", servicesBean.getContent_url());
                    intent.putExtras(b);
                    startActivity(intent);
                }
            });
        }

        // The main handler is later called directly, after a successful order, to notify the main
        // screen.
        mHandler = application.getMainHandler();
        appPrefs = getSharedPreferences(ANT_NAME, Context.MODE_PRIVATE);

        one = (CheckBox) findViewById(R.id.checkBox_one);
        two = (CheckBox) findViewById(R.id.checkBox_two);
        three = (CheckBox) findViewById(R.id.checkBox_three);
        // Checking one box shows that item's total and clears the other two, which makes the boxes
        // act as a single choice; with a price of 50 the first box shows ￥100 (price times 2).
        one.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (serviceBeans != null && serviceBeans.size() > 0) {
                        money.setText("￥" + String.valueOf(serviceBeans.get(0).getPrice() * 2));
                    }
                    // Clearing the other boxes fires their listeners with isChecked false, but
                    // those skip the reset because this box is already checked.
                    two.setChecked(false);
                    three.setChecked(false);
                    if (address != null&&selectdate!=null) {
                        pay.setClickable(true);
                        pay.setBackgroundResource(R.color.purple);
                    }
                } else {
                    // The amount is reset and pay disabled only when no box remains checked, so
                    // switching between boxes never flashes ￥0.
                    if (!two.isChecked() && !three.isChecked()) {
                        money.setText("￥0");
                        pay.setClickable(false);
                        pay.setBackgroundResource(R.color.two);
                    }
                }
            }

        });
        two.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (serviceBeans != null && serviceBeans.size() > 0) {
                        // The second item is priced at three units, so a price of 40 shows ￥120.
                        money.setText("￥" + String.valueOf(serviceBeans.get(1).getPrice() * 3));
                    }
                    one.setChecked(false);
                    three.setChecked(false);
                    if (address != null&&selectdate!=null) {
                        pay.setClickable(true);
                        pay.setBackgroundResource(R.color.purple);
                    }
                } else {
                    if (!one.isChecked() && !three.isChecked()) {
                        money.setText("￥0");
                        pay.setClickable(false);
                        pay.setBackgroundResource(R.color.two);
                    }
                }
            }

        });
        three.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (serviceBeans != null && serviceBeans.size() > 0) {
                        // The third item is priced at four units, so a price of 30 shows ￥120.
                        money.setText("￥" + String.valueOf(serviceBeans.get(2).getPrice() * 4));
                    }
                    two.setChecked(false);
                    one.setChecked(false);
                    if (address != null&&selectdate!=null) {
                        pay.setClickable(true);
                        pay.setBackgroundResource(R.color.purple);
                    }
                } else {
                    if (!one.isChecked() && !two.isChecked()) {
                        money.setText("￥0");
                        pay.setClickable(false);
                        pay.setBackgroundResource(R.color.two);
                    }
                }
            }

        });
        address_left = (TextView) findViewById(R.id.address_left);
        type_left = (TextView) findViewById(R.id.type_left);
        RelativeLayout time_rel = (RelativeLayout) findViewById(R.id.time_rel);
        time_rel.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                DisplayMetrics dm = new DisplayMetrics();

                getWindowManager().getDefaultDisplay().getMetrics(dm);
                int width = dm.widthPixels;
                int height = dm.heightPixels;
                // Calendar.MONTH is zero-based, which is why currentMonth + 1 is passed to the
                // dialog below.
                Calendar c = Calendar.getInstance();
                int currentYear = c.get(Calendar.YEAR);
                int currentMonth = c.get(Calendar.MONTH);
                int currentDate = c.get(Calendar.DATE);
                int todayOfWeek = c.get(Calendar.DAY_OF_WEEK);
                int hour = c.get(Calendar.HOUR_OF_DAY);
                // From 20:00 onward the dialog is opened two days ahead and with a true flag;
                // earlier in the day it opens one day ahead with a false flag.
                if (hour > 19) {
                    DateDialog dateDialog = new DateDialog(NewHomeView.this, new DateDialog.PriorityListener() {
                        @Override
                        public void refreshPriorityUI(String date, String month, String year, String day, String hours, String mins) {
                            // The dialog's fields are joined with no separators in the order year,
                            // month, day, hour, minute, followed by "00" for seconds, and that
                            // string is what the server receives as reserve_time.
                            selectdate = year + month + date + hours + mins + "00";
                            type_left.setText(day + hours + "时" + mins + "分");
                            // Picking a time enables pay only if an address and a checked item are
                            // already present; the other two listeners perform the matching checks
                            // for their own inputs.
                            if (address != null&&(two.isChecked()||three.isChecked()||one.isChecked())) {
                                pay.setClickable(true);
                                pay.setBackgroundResource(R.color.purple);

                            }
                        }
                    }, currentYear, currentMonth + 1, currentDate + 2, 0, width, height, "选择预约时间", todayOfWeek, true);
                    Window window = dateDialog.getWindow();
                    window.setGravity(Gravity.BOTTOM);
                    window.setWindowAnimations(R.style.dialogstyle); // 添加动画
                    dateDialog.setCancelable(true);
                    dateDialog.show();
                } else {
                    DateDialog dateDialog = new DateDialog(NewHomeView.this, new DateDialog.PriorityListener() {

                        @Override
                        public void refreshPriorityUI(String date, String month, String year, String day, String hours, String mins) {
                            selectdate = year + month + date + hours + mins + "00";
                            type_left.setText(day + hours + "时" + mins + "分");
                            if (address != null&&(two.isChecked()||three.isChecked()||one.isChecked())) {
                                pay.setClickable(true);
                                pay.setBackgroundResource(R.color.purple);
                            }
                        }
                    }, currentYear, currentMonth + 1, currentDate + 1, 0, width, height, "选择预约时间", todayOfWeek, false);
                    Window window = dateDialog.getWindow();
                    window.setGravity(Gravity.BOTTOM);
                    window.setWindowAnimations(R.style.dialogstyle); // 添加动画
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
                // With no saved addresses the user goes straight to the map picker; otherwise the
                // saved-address list opens with mark 1. Either screen's result comes back through
                // onActivityResult.
                if (addressBeans == null || addressBeans.size() == 0) {
                    intent = new Intent(NewHomeView.this, MapView.class);
                } else {
                    intent = new Intent(NewHomeView.this, CommonAddressView.class);
                    intent.putExtra("mark", 1);
                }
                startActivityForResult(intent, REQUSET);
            }
        });
        pay = (TextView) findViewById(R.id.pay);
        pay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-reads the user at tap time, because a login started from here may have
                // replaced it since onCreate.
                userBean = application.getUserBean();
                if (userBean != null) {
                    // A phone that is null, empty or the literal text "null" is treated as not
                    // logged in, and the user is sent to RegisterView with the LOGIN request code.
                    if (userBean.getPhone() == null || "".equals(userBean.getPhone()) || "null".equals(userBean.getPhone())) {
                        Toast.makeText(NewHomeView.this, "请先登录后再下单", Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(NewHomeView.this, RegisterView.class);
                        startActivityForResult(intent, LOGIN);
                    } else {
                        AlertDialog confirmDialog = new AlertDialog.Builder(NewHomeView.this).create();
                        confirmDialog.setTitle("温馨提示");
                        confirmDialog.setMessage("主人，确定要预约吗？");
                        // Both buttons share one listener, which places the order only for the
                        // positive button.
                        confirmDialog.setButton("确定", listener);
                        confirmDialog.setButton2("取消", listener);
                        confirmDialog.show();
                    }
                } else {
                    Toast.makeText(NewHomeView.this, "请先登录后再下单", Toast.LENGTH_LONG).show();
                    Intent intent = new Intent(NewHomeView.this, RegisterView.class);
                    startActivityForResult(intent, LOGIN);
                }

            }
        });
        // Pay starts disabled until the item, time and address conditions are met.
        pay.setClickable(false);
        // Loads the items of service "03" for the current region; the reply fills serviceBeans and
        // relabels the checkboxes.
        queryService("03");

        addressBeans = application.getAddressBeans();
        // Without cached addresses they are fetched from the server, and the GET_ADDRESS reply
        // fills the label; otherwise the first cached entry flagged as default is shown
        // immediately.
        if (addressBeans == null || addressBeans.size() == 0) {
            queryAddress();
        } else {
            for (int i = 0; i < addressBeans.size(); i++) {
                if (addressBeans.get(i).getIf_default() == 1) {
                    address = addressBeans.get(i).getAddress() + addressBeans.get(i).getAddress_detail();
                    addressId = addressBeans.get(i).getId();
                    address_left.setText(address);
                    break;
                }
            }
        }
    }

    /**
     * Configures the statistics service for this screen: app key, switch-on, immediate log sending
     * at app start, and debug output.
     */
    private void initCount() {
        StatService.setAppKey(Constants.COUNT_APP_KEY);
        StatService.setOn(this, 1);
        StatService.setLogSenderDelayed(0);
        StatService.setSendLogStrategy(this, SendStrategyEnum.APP_START, 0);
        StatService.setDebugOn(true);
    }

    /**
     * Sends a PUT that marks addressId as the user's default address; it runs only after an order
     * has been accepted, and its reply is handled under ALTER_ADDRESS.
     */
    private void alterAddress() {
        String urlString = "https://api.service.example/app/users/" + SplashyView.uuid + "/addresses/" + addressId + "/default";
        new HttpConnectionUtils(mhandler, ALTER_ADDRESS).put(urlString, null, appPrefs.getString(TOKEN, null));
    }

    /**
     * Fetches all of the user's addresses; the GET_ADDRESS reply replaces both the local and the
     * application-wide list.
     */
    private void queryAddress() {
        String url = "https://api.service.example/app/users/" + SplashyView.uuid + "/addresses";
        new HttpConnectionUtils(mhandler, GET_ADDRESS).get(url, appPrefs.getString(TOKEN, null));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Branches on the code the child activity finished with, not on the request code.
        switch (resultCode) {
            case REQUSET:
                // A REQUSET result must carry extras with "address" and "id"; the chosen address
                // is used for this order only and becomes the default only after an order
                // succeeds.
                Bundle b = data.getExtras();
                address = b.getString("address");
                addressId = b.getInt("id");
                address_left.setText(address);
                if (selectdate != null&&(two.isChecked()||three.isChecked()||one.isChecked())) {
                    pay.setClickable(true);
                    pay.setBackgroundResource(R.color.purple);
                }
                break;
            case LOGIN:
                // After a LOGIN result the order is placed directly, with no confirmation dialog
                // and without re-checking the user's phone.
                placeOrder(selectdate);
                break;
            default:
                // Any other result reloads the default address from the application's list, since
                // the child screen may have edited or deleted addresses; if no default remains,
                // the label and pay button are reset.
                addressBeans = application.getAddressBeans();
                address = null;
                if (addressBeans != null && addressBeans.size() > 0) {
                    for (int i = 0; i < addressBeans.size(); i++) {
                        if (addressBeans.get(i).getIf_default() == 1) {
                            address = addressBeans.get(i).getAddress() + addressBeans.get(i).getAddress_detail();
                            addressId = addressBeans.get(i).getId();
                            address_left.setText(address);
                            break;
                        }
                    }
                    if (selectdate != null&&(two.isChecked()||three.isChecked()||one.isChecked())) {
                        pay.setClickable(true);
                        pay.setBackgroundResource(R.color.purple);
                    }
                } else {
                    address = null;
                }
                if (address == null) {
                    address_left.setText("请选择服务地址");
                    pay.setClickable(false);
                    pay.setBackgroundResource(R.color.two);
                }
                break;

        }

    }

    /**
     * Created as a field initializer, so it already exists before onCreate issues its first
     * requests; every reply is routed by its request code.
     */
    private Handler mhandler = new HttpHandler(this) {
        protected void succeed(JSONObject jObject, int number) {
            super.succeed(jObject, number);
            switch (number) {
                case GETSERVER:
                    // The list is cleared before it is refilled, so a repeated reply never
                    // produces duplicate items.
                    if (serviceBeans != null) {
                        serviceBeans.clear();
                    } else {
                        serviceBeans = new ArrayList<ServiceBean>();
                    }
                    try {
                        JSONArray itemList = jObject.getJSONArray("items");
                        for (int i = 0; i < itemList.length(); i++) {
                            ServiceBean serviceBean = new ServiceBean();
                            // opt returns null for a missing index, but the index always stays
                            // within the array here.
                            JSONObject jsonObject = (JSONObject) itemList.opt(i);
                            serviceBean.setId(jsonObject.getInt("id"));
                            serviceBean.setName(jsonObject.getString("name"));
                            serviceBean.setPrice(jsonObject.getInt("price"));
                            serviceBean.setUnit(jsonObject.getString("unit"));
                            serviceBean.setItem_code(jsonObject.getString("item_code"));
                            serviceBean.setSort_no(jsonObject.getInt("sort_no"));
                            serviceBeans.add(serviceBean);
                        }
                        // Sorting by sort_no fixes which item belongs to which checkbox,
                        // regardless of the order the server sends them in.
                        Collections.sort(serviceBeans, new SortComparator());
                        // Shares the same list instance with the application, so later clears here
                        // also change what the application holds.
                        application.setServiceBeans(serviceBeans);
                        updateView();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case PLACEORDER:
                    // An accepted order is followed by making its address the default, so the
                    // order's own reply is not used.
                    alterAddress();
                    break;
                case ALTER_ADDRESS:
                    // Updates the cached addresses locally so that exactly the ordered address has
                    // if_default 1, which spares another fetch.
                    List<AddressBean> list = application
                            .getAddressBeans();
                    if (list != null) {
                        for (int i = 0; i < list.size(); i++) {
                            if (list.get(i).getId() == addressId) {
                                list.get(i).setIf_default(1);
                            } else {
                                list.get(i).setIf_default(0);
                            }
                        }
                        application.setAddressBeans(list);
                    }
                    // finish only schedules the close, so the notifications below still run.
                    finish();
                    mHandler = application.getMainHandler();
                    if (mHandler != null) {
                        // handleMessage is called directly rather than posted, so the other
                        // screens react synchronously on this thread; they receive what codes 9
                        // and 0.
                        Message msg = new Message();
                        msg.what = 9;
                        mHandler.handleMessage(msg);
                    }
                    OrderFragment.MyOrderHandler myOrderHandler = application.getOrderHandler();
                    if (myOrderHandler != null) {
                        Message msg = new Message();
                        msg.what = 0;
                        myOrderHandler.handleMessage(msg);
                    }
                    break;
                case GET_ADDRESS:
                    try {
                        JSONArray jsonArray = jObject.getJSONArray("addresses");
                        // A fresh list replaces the old one; if parsing throws partway through,
                        // the field keeps the partial list while the application's list is left
                        // unchanged.
                        addressBeans = new ArrayList<>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                            int id = jsonObject.getInt("id");
                            String position = jsonObject.getString("position");
                            String province = jsonObject.getString("province");
                            String city = jsonObject.getString("city");
                            // This local variable shadows the address field, which is why the
                            // field is written through NewHomeView.this.
                            String address = jsonObject.getString("address");
                            String addressDetail = jsonObject.getString("address_detail");
                            int if_default = jsonObject.getInt("if_default");
                            // Every entry flagged as default overwrites the label, so if several
                            // are flagged the last one is shown.
                            if (if_default == 1) {
                                NewHomeView.this.address = address + addressDetail;
                                addressId = id;
                                address_left.setText(NewHomeView.this.address);
                            }
                            AddressBean addressBean = new AddressBean(id, position, province, city, address, addressDetail, if_default);
                            addressBeans.add(addressBean);
                        }
                        application.setAddressBeans(addressBeans);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;
            }
        }
    };

    public class SortComparator implements Comparator<ServiceBean> {

        /**
         * Orders items by ascending sort_no; for sort numbers 3 and 1 the result is 2, which
         * places the item numbered 1 first.
         */
        public int compare(ServiceBean lhs, ServiceBean rhs) {
            return lhs.getSort_no() - rhs.getSort_no();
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
        }
        return super.onOptionsItemSelected(item);
    }

    private void queryService(String item) {
        // Always uses the first supported region's code as the region query parameter.
        CurrentSupportsBean currentSupportsBean = application.getCurrentSupportsBeans().get(0);
        String urlString = "https://api.service.example/services/" + item + "/items?region=" + currentSupportsBean.getCode();
        new HttpConnectionUtils(mhandler, GETSERVER).get(urlString, appPrefs.getString(TOKEN, null));
    }

    /**
     * Only the positive button places an order; the cancel button just lets the dialog close.
     */
    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case AlertDialog.BUTTON_POSITIVE:// "确定"按钮提交订单
                    placeOrder(selectdate);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Builds the order from servicesBean, the given reserve time, the chosen address text and one
     * entry per checked box, each with unit_number 1. If servicesBean is null, the exception is
     * caught and no request is made.
     */
    private void placeOrder(String date) {
        HttpEntity stringEntity = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("service_id", servicesBean.getId());
            jsonObject.put("service_code", servicesBean.getCode());
            jsonObject.put("reserve_time", date);
            jsonObject.put("address", address);
            JSONArray jsonArray = new JSONArray();
            // The checkbox order maps to serviceBeans indexes 0, 1 and 2, which depends on the
            // list having been sorted in the GETSERVER reply.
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
            // The body is encoded as UTF-8 so the Chinese address text reaches the server intact.
            stringEntity = new StringEntity(jsonObject.toString(), "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
            // 订单内容没能组成（如服务项目尚未加载）时不下单
            return;
        }
        String urlString = "https://api.service.example/app/orders";
        new HttpConnectionUtils(mhandler, PLACEORDER).post(urlString, stringEntity, appPrefs.getString(TOKEN, null));
    }

    /**
     * Fills the three checkbox labels from the first three sorted items and shows the fixed
     * suggestion strings beside them.
     */
    private void updateView() {
        one_text.setText(serviceBeans.get(0).getName());
        two_text.setText(serviceBeans.get(1).getName());
        three_text.setText(serviceBeans.get(2).getName());
        suggest1.setText(getString(R.string.suggest1));
        suggest2.setText(getString(R.string.suggest2));
        suggest3.setText(getString(R.string.suggest3));

    }

    @Override
    protected void onResume() {
        super.onResume();
        //百度统计
        StatService.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        //百度统计
        StatService.onPause(this);
    }

}
