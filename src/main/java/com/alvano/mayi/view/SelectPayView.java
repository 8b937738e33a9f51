/*
 * Shows one order's bill, lets the user pick WeChat, Alipay or cash, and drives the payment round
 * trips with the server. On create it sends two independent GET requests, one for the order with
 * its items and one for the user's points balance; whichever reply lands second runs updateprice,
 * so the shown amount reflects both. The pay button opens a confirm dialog that PUTs a prepay
 * request, and the reply is routed by whichever checkbox is checked at that moment into a WeChat
 * PayReq, an Alipay PayTask on a worker thread, or a cash-pay PUT. Server replies all come back
 * through one HttpHandler keyed by request code, while Alipay results and outside notifications
 * arrive on MyPayHandler, which is registered on the application. A confirmed payment opens
 * EvaluationView and finishes this screen.
 */
package com.alvano.mayi.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.alvano.mayi.R;
import com.alvano.mayi.adapter.PayAdapter;
import com.alvano.mayi.application.AntApplication;
import com.alvano.mayi.bean.ItemServiceBean;
import com.alvano.mayi.bean.OrderInfoBean;
import com.alvano.mayi.bean.PayResultBean;
import com.alvano.mayi.fragment.OrderFragment;
import com.alvano.mayi.tools.Constants;
import com.alvano.mayi.tools.HttpConnectionUtils;
import com.alvano.mayi.tools.HttpHandler;
import com.alvano.mayi.tools.Tools;
import com.alvano.mayi.ui.ListViewForScrollView;
import com.alvano.mayi.ui.MyDialog;
import com.alvano.mayi.ui.ScoreDialog;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * State is shared between the two handlers and the UI: orderInfoBeans holds at most one order,
 * read at index 0 everywhere, and id and code identify that order for every request and for the
 * screens opened afterwards.
 */
public class SelectPayView extends ActionBarActivity {
    public static final int PAYREQEST = 1;
    /**
     * The value 1 serves two roles: it is the request code of the prepay PUT in handler and the
     * what of the Alipay result message in MyPayHandler; the two are separate Handler objects, so
     * the shared value does not collide.
     */
    public static final int SDK_PAY_FLAG = 1;
    /**
     * The three payment checkboxes act as a single-choice group: weichatupdate, aliupdate and
     * goneupdate uncheck the others, and the one checked when the prepay reply arrives picks the
     * payment branch.
     */
    private CheckBox weichat_check;
    private CheckBox alipay_check;
    private CheckBox gone_check;
    private  MyPayHandler payhandler;
    private  AntApplication application;
    private TextView pay;
    private TextView order_id;
    private TextView server_type;
    private TextView count;
    private TextView money;
    /**
     * Points balance as the server sent it, null until the GETAMOUNT reply arrives; updateprice
     * parses it with Integer.valueOf, so it must hold an integer string.
     */
    private String integral_amount;
    private TextView isdiscount_count;
    private TextView count_left;
    private TextView usable_count;
    private ListViewForScrollView list;
    private  ImageView more_pay;
    private  RelativeLayout gone_pay;
    private  RelativeLayout weichat_rel;
    private  RelativeLayout ali_rel;
    private  View line;
    private  RelativeLayout discount;
    private  CheckBox isdiscount;
    private ScoreDialog scoreDialog;
    private final String ANT_NAME = "ant";// sharedpreference 中的文件名
    private final String TOKEN = "token";
    private   SharedPreferences appPrefs = null;
    /**
     * Single callback for every HTTP call made here; number is the request code passed to
     * HttpConnectionUtils, so each case matches one request method below (pay, getIntegral_amount,
     * queryOrderInfo, evaluate, cashpay).
     */
    private  Handler handler = new HttpHandler(SelectPayView.this) {
        @Override
        protected void succeed(JSONObject jObject, int number) {
            super.succeed(jObject, number);
            switch (number) {
                // The prepay reply carries different fields per method, so the branch is chosen by
                // the checkbox state when the reply arrives, not when pay was pressed.
                case SDK_PAY_FLAG:
                    try {
                        if (weichat_check.isChecked()) {
                            // req is static and filled in place field by field, then handed to the
                            // WeChat API by sendPayReq.
                            req.appId = jObject.getString("appid");
                            req.partnerId = jObject.getString("partner_id");
                            req.prepayId = jObject.getString("prepay_id");
                            req.packageValue = jObject.getString("package");
                            req.nonceStr = jObject.getString("nonce_str");
                            req.timeStamp = jObject.getString("timestamp");
                            req.sign = jObject.getString("sign");
                            sendPayReq();
                        } else if (alipay_check.isChecked()) {
                            // The order_info string is passed to Alipay unchanged; payRun runs the
                            // SDK off the main thread.
                            String payInfo = jObject.getString("order_info");
                            payRun(payInfo);
                        } else {
                            // Cash has no client SDK step: a time field in the reply is taken as
                            // acceptance and triggers the cashpay PUT, whose reply comes back as
                            // CSAHPAY.
                            if (gone_check.isChecked()) {
                                String timestamp = jObject.getString("time");
                                if (timestamp != null) {
                                    cashpay();
                                }
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // Points and order replies can arrive in either order; this branch reprices only
                // if the order is already loaded, and updateView makes the mirror check on
                // integral_amount.
                case GETAMOUNT:
                    try {
                        integral_amount = jObject.getString("integral_amount");
                        isdiscount_count.setText(integral_amount);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (orderInfoBeans != null && orderInfoBeans
                            .size() > 0) {
                        updateprice();
                    }
                    break;
                // The list is cleared rather than appended to, so it holds only the latest order,
                // at index 0, which every reader assumes.
                case GETORDERINFO:
                    if (orderInfoBeans != null) {
                        orderInfoBeans.clear();
                    } else {
                        orderInfoBeans = new ArrayList<OrderInfoBean>();
                    }
                    try {
                        OrderInfoBean orderInfoBean = new OrderInfoBean();
                        orderInfoBean.setService_id(jObject.getInt("service_id"));
                        orderInfoBean.setService_code(jObject.getString("service_code"));
                        orderInfoBean.setId(jObject.getInt("id"));
                        orderInfoBean.setOrder_amount(Double.parseDouble(jObject.getString("order_amount")));
                        orderInfoBean.setAddress(jObject.getString("address"));
                        orderInfoBean.setReserve_time(String.valueOf(jObject.getLong("reserve_time")));
                        // discount_price is parsed as a double then truncated toward zero, e.g.
                        // "30.9" becomes 30; item prices below get the same treatment.
                        orderInfoBean.setDiscount_price((int) Double.parseDouble(jObject.getString("discount_price")));
                        orderInfoBean.setOrder_code(jObject.getString("order_code"));
                        // Items are rebuilt from scratch each time; each entry of the items array
                        // must be a JSON object with all seven fields, or the JSONException skips
                        // updateView.
                        JSONArray itemList = jObject.getJSONArray("items");
                        if (itemServiceBeans != null) {
                            itemServiceBeans.clear();
                        } else {
                            itemServiceBeans = new ArrayList<ItemServiceBean>();
                        }
                        for (int i = 0; i < itemList.length(); i++) {
                            ItemServiceBean itemServiceBean = new ItemServiceBean();
                            JSONObject jsonObject = (JSONObject) itemList.opt(i);
                            itemServiceBean.setId(jsonObject.getInt("id"));
                            itemServiceBean.setItem_id(jsonObject.getInt("item_id"));
                            itemServiceBean.setUnit_number(jsonObject.getInt("unit_number"));
                            itemServiceBean.setItem_name(jsonObject.getString("item_name"));
                            itemServiceBean.setPrice((int) Double.parseDouble(jsonObject.getString("price")));
                            itemServiceBean.setUnit(jsonObject.getString("unit"));
                            itemServiceBean.setItem_code(jsonObject.getString("item_code"));
                            itemServiceBeans.add(itemServiceBean);
                        }
                        orderInfoBean.setItemServiceBeans(itemServiceBeans);
                        orderInfoBeans.add(orderInfoBean);
                        updateView();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                // EVALUATE: a time field in the reply means the rating was stored; ischeck mirrors
                // the checkbox in the score dialog and decides which message the order list's
                // handler receives.
                case EVALUATE:
                    String time = null;
                    try {
                        time = jObject.getString("time");
                    } catch (JSONException e) {
                            e.printStackTrace();
                    }
                    if (time != null) {
                        OrderFragment.MyOrderHandler  orderHandler= application.getOrderHandler();
                        if (ischeck) {
                            if (orderHandler != null) {
                                Message msg = new Message();
                                msg.what = 5;
                                Bundle b = new Bundle();
                                b.putInt("order_id",id);
                                b.putString("serviceCode",code);
                                msg.setData(b);
                                // handleMessage is called directly instead of posted, so the
                                // fragment's handler runs synchronously, with what 5 plus order_id
                                // and serviceCode, before the dialog closes and this activity
                                // finishes.
                                orderHandler.handleMessage(msg);

                            }
                        }else{
                            Message  msg = new Message();
                            // When the dialog's checkbox was left unchecked the order list gets
                            // what 7 with no data.
                            msg.what = 7 ;
                            orderHandler.handleMessage(msg);
                        }
                        scoreDialog.dismiss();
                        finish();
                    }
                    break;
                // Cash payment accepted: open the evaluation screen for this order.
                // FLAG_ACTIVITY_NEW_TASK is needed because the intent is started from the
                // application context rather than from this activity.
                case CSAHPAY:
                    Intent intent = new Intent(SelectPayView.this,
                            EvaluationView.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("order_id", id);
                    intent.putExtra("serviceCode", code);
                    getApplicationContext().startActivity(
                            intent);
                    finish();
                default:
                    break;
            }
        }

    };
    /**
     * Request codes must stay final with constant initializers, because they are case labels in
     * the handler's switch.
     */
    private  final  int GETAMOUNT = 3;
    private  final int GETORDERINFO = 5;
    private List<OrderInfoBean> orderInfoBeans = new ArrayList<OrderInfoBean>();
    private List<ItemServiceBean> itemServiceBeans = new ArrayList<ItemServiceBean>();
    /**
     * Order id from the launching intent; 0 means none was given.
     */
    private int id;
    private String code;
    /**
     * Set from the score dialog's checkbox; read when the EVALUATE reply arrives.
     */
    private boolean ischeck;
    /**
     * Score dialog selection, starting with good chosen; the check taps keep at most one true, and
     * isdouble blocks submission if more than one were set.
     */
    private boolean good = true;
    private boolean medium = false;
    private boolean bad = false;
    private boolean isdouble = false;
    private final int EVALUATE = 6;
    private final int CSAHPAY = 7;
    /**
     * Static, so the WeChat API and request are shared by every instance; onCreate replaces both
     * and onDestroy clears msgAPI.
     */
    private static IWXAPI msgAPI = null; // 微信API
    private static PayReq req; // PAY请求
    /**
     * Running total of item price times quantity, built by updateView; null until the first item
     * is added.
     */
    private BigDecimal counts = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pay_view);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.mipmap.ic_menu_back);
        toolbar.setTitle(R.string.pay);
        toolbar.setTitleTextColor(Color.parseColor("#ffffff"));
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        appPrefs= this.getSharedPreferences(ANT_NAME, MODE_PRIVATE);
        // The order id comes in the order extra; with the default 0 the pay button ignores clicks.
        id = this.getIntent().getIntExtra("order", 0);
        code = this.getIntent().getStringExtra("code");
        // The order request goes out before the views are bound; its reply is parsed in the
        // GETORDERINFO branch and drawn by updateView.
        queryOrderInfo(String.valueOf(id));
        msgAPI = WXAPIFactory.createWXAPI(this, null);
        msgAPI.registerApp(Constants.APP_ID);
        req = new PayReq();
        application= (AntApplication)this.getApplication();
        // payhandler is published on the application so code outside this class can deliver
        // payment results to this screen.
        payhandler= new MyPayHandler();
        application.setPayHandler(payhandler);

        weichat_check = (CheckBox)this.findViewById(R.id.weichat_check);
        alipay_check = (CheckBox)this.findViewById(R.id.alipay_check);
        gone_check = (CheckBox)this.findViewById(R.id.gone_check);
        order_id = (TextView)this.findViewById(R.id.number);
        server_type = (TextView)this.findViewById(R.id.type);
        count = (TextView)this.findViewById(R.id.count);
        money = (TextView)this.findViewById(R.id.money);
        isdiscount_count = (TextView)this.findViewById(R.id.isdiscount_count);
        count_left = (TextView)this.findViewById(R.id.count_left);
        usable_count = (TextView)this.findViewById(R.id.usable_count);
        list = (ListViewForScrollView) findViewById(R.id.myListView);
        more_pay = (ImageView)this.findViewById(R.id.more_pay);
        gone_pay = (RelativeLayout)this.findViewById(R.id.gone_pay);
        weichat_rel = (RelativeLayout)this.findViewById(R.id.weichat_rel);
        ali_rel = (RelativeLayout)this.findViewById(R.id.ali_rel);
        // Tapping a whole row selects that method; setChecked(true) only adds a check, so a row
        // tap can never clear the current choice.
        weichat_rel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!weichat_check.isChecked()) {
                    weichat_check.setChecked(true);
                }
                weichatupdate(weichat_check.isChecked());
            }
        });
        ali_rel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!alipay_check.isChecked()) {
                    alipay_check.setChecked(true);
                }
                aliupdate(alipay_check.isChecked());
            }
        });
        gone_pay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!gone_check.isChecked()) {
                    gone_check.setChecked(true);
                }
                goneupdate(gone_check.isChecked());
            }
        });
        line = this.findViewById(R.id.line4);
        discount = (RelativeLayout)this.findViewById(R.id.discount);
        isdiscount= (CheckBox)this.findViewById(R.id.isdiscount);
        // Before the order has loaded there is no amount to show; updateprice shows it once the
        // order arrives. Example: amount 120.0 and discount 30 show "￥90.0".
        isdiscount.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (orderInfoBeans.size() == 0) {
                    return;
                }
                if (isChecked){
                    money.setText("￥"+String.valueOf((orderInfoBeans.get(0).getOrder_amount())-orderInfoBeans.get(0).getDiscount_price()));
                }else{
                    money.setText("￥"+String.valueOf(orderInfoBeans.get(0).getOrder_amount()));
                }
            }
        });
        // Before the order loads, the service name comes from the code extra; updateView later
        // replaces it with the order's own service code.
        if (Tools.getService(this,code) != null) {
            server_type.setText(Tools.getService(this, code));
        }
        ImageView imageView = (ImageView)this.findViewById(R.id.imageView);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The info icon opens a dialog built from red_dialog; only the close view reacts,
                // by dismissing it.
                final MyDialog myDialog = new MyDialog(SelectPayView.this, R.layout.red_dialog);
                myDialog.setDialogCallback(new MyDialog.Dialogcallback() {
                    @Override
                    public void onClick(View v) {
                        switch (v.getId()) {
                            case R.id.close:
                                myDialog.dismiss();
                                break;
                        }

                    }
                });
                myDialog.setCancelable();
                myDialog.show();
            }
        });
        pay = (TextView)this.findViewById(R.id.pay);
        pay.setBackgroundResource(R.color.purple);
        // WeChat is the default method, matching the enabled purple pay button set just above.
        weichat_check.setChecked(true);
        // A CheckBox toggles itself before its click listener runs, so re-checking here makes a
        // tap on the selected box keep it selected instead of clearing it.
        weichat_check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                weichat_check.setChecked(true);
                weichatupdate(true);
            }
        });
        alipay_check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alipay_check.setChecked(true);
                aliupdate(true);
            }
        });
        gone_check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gone_check.setChecked(true);
                goneupdate(true);
            }
        });
        // The cash row stays hidden until more_pay is tapped; the button then hides itself, so
        // this happens once per screen.
        more_pay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gone_pay.setVisibility(View.VISIBLE);
                more_pay.setVisibility(View.GONE);
            }
        });
        pay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // payType 1 is WeChat, 2 Alipay, 3 cash. The value is sent to the server as pay_type.
                if (id != 0) {
                    if (weichat_check.isChecked()) {
                        showPayConfirmDialog(1);
                    } else if (alipay_check.isChecked()) {
                        showPayConfirmDialog(2);
                    } else if (gone_check.isChecked()) {
                        showPayConfirmDialog(3);
                    }
                }

            }
        });
        pay.setClickable(true);
        // The points request runs in parallel with the order request sent earlier; either reply
        // may come first.
        getIntegral_amount();
    }




    /**
     * Builds the non-cancelable rating dialog. The submit view (linearLayout3) sends evaluate with
     * 3 for good, 2 for medium and 1 for bad, after checking that something is chosen and isdouble
     * is false. Each check tap either clears its own choice or selects it and clears the other
     * two, and the title turns the two colour while nothing is chosen.
     */
    private void showDialog() {
         scoreDialog = new ScoreDialog(SelectPayView.this, R.style.ScoreDialogStyle,
                new ScoreDialog.ScoreDialogListener() {
                    @Override
                    public void onClick(View v, TextView title, ImageView check1, ImageView check2, ImageView check3) {
                        switch (v.getId()) {
                            case R.id.linearLayout3:
                                if (!good && !medium && !bad) {
                                    Toast.makeText(SelectPayView.this, "请选择一个评价", Toast.LENGTH_LONG).show();
                                }else {
                                    if (isdouble){
                                        Toast.makeText(SelectPayView.this, "只能选择一个评价", Toast.LENGTH_LONG).show();
                                    }else{
                                        // At most one of good, medium and bad is true here, so
                                        // exactly one evaluate request is sent.
                                        if (good){
                                            evaluate(3,id);
                                        }
                                        if (medium){
                                            evaluate(2,id);
                                        }
                                        if (bad){
                                            evaluate(1,id);
                                        }
                                    }
                                }
                                break;
                            case R.id.check1:
                                if (good) {
                                    good = false;
                                    isdouble = medium && bad;
                                    v.setBackgroundResource(R.mipmap.checkbox_normal);
                                }else {
                                    good = true;
                                    medium = false;
                                    bad = false;
                                    v.setBackgroundResource(R.mipmap.checkbox_pressed);
                                    check2.setBackgroundResource(R.mipmap.checkbox_normal);
                                    check3.setBackgroundResource(R.mipmap.checkbox_normal);
                                    isdouble = medium||bad;
                                }
                                break;
                            case R.id.check2:
                                if (medium) {
                                    medium = false;
                                    isdouble = good && bad;
                                    v.setBackgroundResource(R.mipmap.checkbox_normal);
                                }else {
                                    medium = true;
                                    good = false;
                                    bad = false;
                                    v.setBackgroundResource(R.mipmap.checkbox_pressed);
                                    check1.setBackgroundResource(R.mipmap.checkbox_normal);
                                    check3.setBackgroundResource(R.mipmap.checkbox_normal);
                                    isdouble = good||bad;
                                }
                                break;
                            case R.id.check3:
                                if (bad) {
                                    bad = false;
                                    isdouble = medium && good;
                                    v.setBackgroundResource(R.mipmap.checkbox_normal);
                                }else {
                                    bad = true;
                                    good = false;
                                    medium = false;
                                    v.setBackgroundResource(R.mipmap.checkbox_pressed);
                                    check1.setBackgroundResource(R.mipmap.checkbox_normal);
                                    check2.setBackgroundResource(R.mipmap.checkbox_normal);
                                    isdouble = medium||good;
                                }
                                break;
                        }
                        if (!good && !medium && !bad) {
                            title.setTextColor(getResources().getColor(R.color.two));
                        }else{
                            title.setTextColor(getResources().getColor(R.color.black));
                        }
                    }

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Records the dialog checkbox; the EVALUATE reply uses it to choose
                        // message 5 or 7 for the order list.
                        ischeck = buttonView.isChecked();
                    }
                });
        scoreDialog.setCancelable(false);
        scoreDialog.show();
    }
    /**
     * weichatupdate, aliupdate and goneupdate do nothing when passed false; when true they
     * re-enable the pay button and uncheck the other two methods.
     */
    private void weichatupdate(boolean isChecked) {
        if (isChecked) {
            pay.setClickable(true);
            pay.setBackgroundResource(R.color.purple);
            alipay_check.setChecked(false);
            gone_check.setChecked(false);
        }
    }
    private void aliupdate(boolean isChecked) {
        if (isChecked) {
            pay.setClickable(true);
            pay.setBackgroundResource(R.color.purple);
            weichat_check.setChecked(false);
            gone_check.setChecked(false);
        }
    }

    private void goneupdate(boolean isChecked) {
        if (isChecked) {
            pay.setClickable(true);
            pay.setBackgroundResource(R.color.purple);
            alipay_check.setChecked(false);
            weichat_check.setChecked(false);
        }
    }

    /**
     * GET for one order, authorised with the token saved in the ant preferences; a missing token
     * is passed on as null.
     */
    private void queryOrderInfo(String orderId){
        String urlString = "https://api.homeservice.example/app/orders/" + orderId;
        new HttpConnectionUtils(handler, GETORDERINFO).get(urlString, appPrefs.getString(TOKEN, null));
    }

    /**
     * discountUse is the discount_use flag, not an amount: 1 applies points, 0 does not. The response
     * comes back through the SDK_PAY_FLAG branch.
     */
    private void pay(String order_id, int discountUse, int payType){
        HttpEntity httpEntity = null;
        try {
            // The body is a JSON object with pay_type and discount_use, PUT to the order's prepay
            // path.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("pay_type", payType);
            jsonObject.put("discount_use",discountUse);//0 未使用
            httpEntity = new StringEntity(jsonObject.toString(), "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        String urlString = "https://api.homeservice.example/app/orders/" + order_id + "/prepay";
        new HttpConnectionUtils(handler, SDK_PAY_FLAG).put(urlString, httpEntity, appPrefs.getString(TOKEN, null));
    }

    /**
     * new BigDecimal(double) keeps the exact binary value of the double, so the only rounding
     * happens in multiply.
     */
    public static BigDecimal getBigDecimal(double value){
        return new BigDecimal(value);
    }

    /**
     * @param v1 被乘数
     * @param v2 乘数
     * @return 两个参数的乘积
     */
    public static BigDecimal multiply(double v1,double v2){
        BigDecimal b1 = getBigDecimal(v1);
        BigDecimal b2 = getBigDecimal(v2);
        // Rounded to two places with half-even: 30 × 2 gives 60.00, and a tie such as 0.25 × 0.5 =
        // 0.125 becomes 0.12.
        return b1.multiply(b2).setScale(2,BigDecimal.ROUND_HALF_EVEN);
    }

    /**
     * Reads orderInfoBeans.get(0), so it must run only after GETORDERINFO has added an order.
     * Service code "10" gets the fixed-fee layout with the discount row hidden; other codes show
     * the discount row and leave the payable amount to updateprice or the zero-discount check
     * below.
     */
    private  void updateView() {
        for (int i= 0 ; i < itemServiceBeans.size(); i++){
            // Adds price × unit_number for each item, e.g. items 30×2 and 15×1 give 75.00.
            if (counts != null){
                counts = counts.add(multiply(itemServiceBeans.get(i).getPrice(),itemServiceBeans.get(i).getUnit_number()));
            }else {
                counts = multiply(itemServiceBeans.get(i).getPrice(),itemServiceBeans.get(i).getUnit_number());
            }
        }
        // The points needed for the discount equal discount_price, shown as the usable amount.
        usable_count.setText(String.valueOf(orderInfoBeans.get(0).getDiscount_price()));
        PayAdapter adapter = null;
        if (orderInfoBeans.get(0).getService_code().equals("10")){
            adapter = new PayAdapter(this,itemServiceBeans,true);
            count_left.setText("服务费用");
            count.setText("￥"+orderInfoBeans.get(0).getOrder_amount());
            money.setText("￥"+orderInfoBeans.get(0).getOrder_amount());
            line.setVisibility(View.GONE);
            discount.setVisibility(View.GONE);
        }else {
            line.setVisibility(View.VISIBLE);
            discount.setVisibility(View.VISIBLE);
            adapter =  new PayAdapter(this,itemServiceBeans,false);
            count.setText("￥"+orderInfoBeans.get(0).getOrder_amount());
        }
        list.setAdapter(adapter);
        if (integral_amount != null) {
            updateprice();
        }
        // A zero discount disables the points checkbox, and showPayConfirmDialog then always sends
        // discount_use 0.
        if (orderInfoBeans.get(0).getDiscount_price() == 0){
            isdiscount.setEnabled(false);
            money.setText("￥"+orderInfoBeans.get(0).getOrder_amount());
        }
        if (Tools.getService(this, orderInfoBeans.get(0).getService_code()) != null) {
            server_type.setText(Tools.getService(this, orderInfoBeans.get(0).getService_code()));
        }
        order_id.setText(orderInfoBeans.get(0).getOrder_code());

    }
    /**
     * Asks only for the integral_amount field of the current user, identified by
     * MainActivity.uuid; the reply is handled as GETAMOUNT.
     */
    private  void getIntegral_amount() {
        String urlString = "https://api.homeservice.example/app/users/" + MainActivity.uuid + "?fields=integral_amount";
        new HttpConnectionUtils(handler, GETAMOUNT).get(urlString, appPrefs.getString(TOKEN, null));
    }

    /**
     * Sends an empty JSON object {} as the body to the order's cashpay path; the reply is handled
     * as CSAHPAY.
     */
    private  void cashpay(){
        HttpEntity httpEntity = null;
        try {
            JSONObject jsonObject = new JSONObject();
            httpEntity = new StringEntity(jsonObject.toString(), "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        String urlString = "https://api.homeservice.example/app/orders/" + id + "/cashpay";
        new HttpConnectionUtils(handler, CSAHPAY).put(urlString, httpEntity, appPrefs.getString(TOKEN, null));
    }

    /**
     * rating goes out as number (3, 2 or 1 from the score dialog) for the given order; the reply
     * is handled as EVALUATE.
     */
    private  void evaluate(int rating, int order_id) {
        HttpEntity httpEntity = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("number",rating);
            httpEntity = new StringEntity(jsonObject.toString(), "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        String urlString = "https://api.homeservice.example/app/orders/" + order_id + "/evaluate";
        new HttpConnectionUtils(handler,EVALUATE).put(urlString, httpEntity, appPrefs.getString(TOKEN, null));
    }

    /**
     * Needs both the loaded order and a non-null integral_amount. Fewer points than the discount
     * disable the checkbox and show the full amount, e.g. 20 points against discount 30; otherwise
     * the checkbox decides, e.g. amount 80.0 with discount 25 checked shows "￥55.0".
     */
    private void updateprice() {
        if (orderInfoBeans.get(0).getService_code().equals("10")){
            money.setText("￥"+orderInfoBeans.get(0).getOrder_amount());
        }else{
            // integral_amount must be an integer string; Integer.valueOf throws
            // NumberFormatException for a value such as "12.5".
            int integral = Integer.valueOf(integral_amount);
            if (integral < orderInfoBeans.get(0).getDiscount_price()){
                isdiscount.setEnabled(false);
                money.setText("￥"+orderInfoBeans.get(0).getOrder_amount());
            }else{
                if (isdiscount.isChecked()){
                    money.setText("￥"+String.valueOf(orderInfoBeans.get(0).getOrder_amount()-orderInfoBeans.get(0).getDiscount_price()));
                }else {
                    money.setText("￥"+orderInfoBeans.get(0).getOrder_amount());
                }
            }
        }
    }
    /**
     * PayTask.pay blocks until the Alipay flow ends, so it runs on a new thread; the result string
     * is posted to payhandler with what SDK_PAY_FLAG so the UI reaction happens on the main thread
     * where payhandler was created.
     */
    private void payRun(final String payInfo) {
        // 构造PayTask 对象
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(SelectPayView.this);
                // 调用支付接口
                String result = alipay.pay(payInfo);
                Message message = new Message();
                message.what = SDK_PAY_FLAG;
                message.obj = result;
                payhandler.sendMessage(message);
            }
        };
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    @Override
    protected void onDestroy() {
        // 不再让应用和静态的微信API持有已关闭的页面
        application.setPayHandler(null);
        msgAPI = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // This local id shadows the order id field, so inside this method id is the menu item.
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                this.finish();
                break;
        }


        return super.onOptionsItemSelected(item);
    }

    /**
     * payType picks the title and message text and is passed on unchanged to pay.
     */
    protected void showPayConfirmDialog(final int payType) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Any payType other than 2 or 3 gets the WeChat wording.
        builder.setTitle(payType==3?"现金支付":(payType==2?"支付宝支付":"微信支付"));
        builder.setMessage(payType==3?"您确定用现金支付么？":(payType==2?"您确定用支付宝支付么":"您确定用微信支付么"));
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 检查使用积分抵用是否可用--1可用 0未使用
                if (isdiscount.isEnabled()) {
                    // A disabled checkbox can still be checked, so isEnabled is tested first to
                    // force discount_use 0 when points don't cover the discount.
                    if (isdiscount.isChecked())
                        pay(String.valueOf(id), 1,payType);
                    else
                        pay(String.valueOf(id), 0,payType);
                }else
                    pay(String.valueOf(id), 0,payType);
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }
    /**
     * Uses the static msgAPI and req; req must already be filled from the prepay reply, as the
     * SDK_PAY_FLAG branch does just before calling this.
     */
    private void sendPayReq() {
        msgAPI.sendReq(req);
    }
    /**
     * Created in onCreate, so it runs on the main thread. A message with what SDK_PAY_FLAG carries
     * the Alipay result string, parsed by PayResultBean; only status "9000" (payment succeeded)
     * opens EvaluationView and finishes, while "8000" (result being confirmed), "6001" (cancelled)
     * and any other status (failed) only show a toast.
     */
    public final class MyPayHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what == SDK_PAY_FLAG){
                PayResultBean payResultBean = new PayResultBean((String)msg.obj);
                String resultStataus = payResultBean.getResultStatus();
                if (TextUtils.equals(resultStataus,"9000")){
                    Toast.makeText(SelectPayView.this, "支付成功", Toast.LENGTH_LONG).show();
                    Intent intent = new Intent(SelectPayView.this, EvaluationView.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("order_id", id);
                    intent.putExtra("serviceCode",code);
                    getApplicationContext().startActivity(intent);
                    finish();
                }else if (TextUtils.equals(resultStataus,"8000")){
                    Toast.makeText(SelectPayView.this, "支付结果确认中", Toast.LENGTH_LONG).show();
                }else if (TextUtils.equals(resultStataus,"6001")){
                    Toast.makeText(SelectPayView.this, "支付取消", Toast.LENGTH_LONG).show();
                }else {
                    Toast.makeText(SelectPayView.this, "支付失败", Toast.LENGTH_LONG).show();
                }
            }
            // what 0 is never sent within this class; it arrives through the handler published on
            // the application and goes straight to the evaluation screen, like a confirmed Alipay
            // payment.
            if (msg.what == 0) {
                Intent intent = new Intent(SelectPayView.this, EvaluationView.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("order_id", id);
                intent.putExtra("serviceCode",code);
                getApplicationContext().startActivity(intent);
                finish();
            }
        }
    }
}
