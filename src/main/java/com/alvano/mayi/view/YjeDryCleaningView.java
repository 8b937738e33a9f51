/*
 * Books a dry-cleaning order. The user sets piece counts on five rows, picks an appointment time
 * and an address, then confirms to post the order. onCreate wires the views and starts three
 * requests: the service items, this service's banner and fee, and the addresses when none are
 * cached. Every reply comes back through mhandler's succeed and is routed by its request tag. The
 * counts, selectdate and address are shared state that each input path checks before enabling the
 * pay button, and placeOrder maps row n to the n-th sorted item of serviceBeans, so the items must
 * load before ordering.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alvano.mayi.R;
import com.alvano.mayi.application.AntApplication;
import com.alvano.mayi.bean.AddressBean;
import com.alvano.mayi.bean.CurrentSupportsBean;
import com.alvano.mayi.bean.ServiceBean;
import com.alvano.mayi.bean.ServicesBean;
import com.alvano.mayi.bean.UserBean;
import com.alvano.mayi.bean.ViewBean;
import com.alvano.mayi.fragment.OrderFragment;
import com.alvano.mayi.tools.HttpConnectionUtils;
import com.alvano.mayi.tools.HttpHandler;
import com.alvano.mayi.tools.imgcache.ImageLoader;
import com.alvano.mayi.ui.DateDialog;
import com.alvano.mayi.ui.MyDialog;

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
 * 伊嘉尔干洗
 */
public class YjeDryCleaningView extends ActionBarActivity implements View.OnClickListener{
    /**
     * 初始化组件
     */
    int num1=0;//件数1
    /**
     * Together with num1, these are the piece counts of the five rows. onClick keeps each one
     * between 0 and 9, and placeOrder sends only the rows whose count is nonzero.
     */
    int num2=0;//件数2
    int num3=0;//件数3
    int num4=0;//件数4
    int num5=0;//件数5
    /**
     * Order button. It is clickable and purple only while some count is nonzero, a time is chosen
     * and an address is known; onClick otherwise turns it grey (R.color.two) and unclickable.
     */
    private TextView pay;//付款
    /**
     * Request tags handed to HttpConnectionUtils and passed back as the number argument of
     * succeed, which switches on them. GET_ADDRESS and GET_YJE play the same role, so all four
     * values must stay distinct.
     */
    private final int GETSERVER=5;
    private final int PLACEORDER=6;
    private final int GET_ADDRESS = 7;//收货地址
    /**
     * Show num1 to num5; onClick rewrites them after every accepted change.
     */
    private TextView number1;
    private TextView number2;
    private TextView number3;
    private TextView number4;
    private TextView number5;
    private final int GET_YJE = 8;//干洗服务
    /**
     * Name of the private SharedPreferences file; the login token is read from it under the key
     * TOKEN for every request.
     */
    private final String ANT_NAME = "ant";//保存用户信息
    private final String TOKEN = "token";//登陆凭证
    /**
     * Minus buttons of the five rows. Each image switches to sign_pre once its row count leaves
     * zero and back to sign_nor when the count returns to zero.
     */
    private ImageView sign1;
    private ImageView sign2;
    private ImageView sign3;
    private ImageView sign4;
    private ImageView sign5;
    /**
     * address_left shows the chosen address and type_left shows the chosen appointment time.
     */
    private TextView address_left;
    private TextView type_left;
    /**
     * Banner image, loaded from slide_image at the screen width when the GET_YJE reply arrives.
     */
    private ImageView img;
    private RelativeLayout address_rel;
    private ImageLoader imageLoader;
    /**
     * 地址
     */
    private String address=null;
    /**
     * 预约时间
     */
    private String selectdate=null;

    /**
     * Service fee line, written only by updateView.
     */
    private TextView money;
    /**
     * Entry of the application's service list whose code is "07", chosen in onCreate; it stays
     * null if nothing matches. The GET_YJE reply fills in its banner, content link and fee.
     */
    private ServicesBean servicesBean;
    /**
     * 保存用户信息
     */
    private UserBean userBean;
    /**
     * 自定义变量
     */
    private AntApplication application;

    /**
     * Either taken from the application cache or rebuilt from the GET_ADDRESS reply. When it is
     * null or empty, the address row opens the map screen instead of the address list.
     */
    private List<AddressBean> addressBeans;
    /**
     * Main screen's handler from the application; the PLACEORDER branch re-reads it before use.
     */
    private MainActivity.MyMainHandler mHandler;
    private SharedPreferences appPrefs = null;

    /**
     * Items of the group queried in onCreate, sorted by sort_no. placeOrder reads positions 0 to
     * 4, one per row.
     */
    private List<ServiceBean> serviceBeans = new ArrayList<ServiceBean>();
    /**
     * Receives every network reply. HttpHandler calls succeed with the parsed JSON and the tag
     * given to HttpConnectionUtils, and the superclass call runs first.
     */
    private Handler mhandler=new HttpHandler(this){
        @Override
        protected void succeed(JSONObject jObject, int number) {
            super.succeed(jObject,number);
            switch (number){
                case GETSERVER:
                    // Empties the list in place, so a repeated reply replaces the earlier items
                    // instead of appending to them.
                    if(serviceBeans!=null)
                        serviceBeans.clear();
                    else
                        serviceBeans=new ArrayList<>();
                    try {
                        JSONArray itemList = jObject.getJSONArray("items");
                        for (int i = 0; i < itemList.length(); i++){
                            ServiceBean serviceBean=new ServiceBean();
                            // A missing key throws JSONException. That ends the loop and skips the
                            // sort, the publish to the application and updateView, leaving only
                            // the items parsed so far in the list.
                            JSONObject jsonObject=(JSONObject)itemList.opt(i);
                            serviceBean.setId(jsonObject.getInt("id"));
                            serviceBean.setName(jsonObject.getString("name"));
                            serviceBean.setPrice(jsonObject.getInt("price"));
                            serviceBean.setUnit(jsonObject.getString("unit"));
                            serviceBean.setItem_code(jsonObject.getString("item_code"));
                            serviceBean.setSort_no(jsonObject.getInt("sort_no"));
                            serviceBeans.add(serviceBean);
                        }
                        // Sorting decides which item each row orders. For example, with sort_no
                        // values 3, 1 and 2, row one orders the item whose sort_no is 1.
                        Collections.sort(serviceBeans, new SortComparator());
                        application.setServiceBeans(serviceBeans);
                        updateView();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                // The order was accepted. This closes the DryCleaningView screen if it is open,
                // closes this screen, then notifies the main and order handlers.
                case PLACEORDER:
                    if(DryCleaningView.instance!=null)
                        DryCleaningView.instance.finish();
                    finish();
                    mHandler = application.getMainHandler();
                    // handleMessage is called directly, so the main handler processes the message
                    // with what 9 right here on this thread, not through its queue.
                    if(mHandler!=null){
                        Message msg=new Message();
                        msg.what=9;
                        mHandler.handleMessage(msg);
                    }
                    // The order list handler is notified the same direct way, with what 0.
                    OrderFragment.MyOrderHandler oHandler = application.getOrderHandler();
                    if(oHandler!=null){
                        Message msg=new Message();
                        msg.what=0;
                        oHandler.handleMessage(msg);
                    }
                    break;
                // Rebuilds the address list. Each entry with if_default 1 overwrites the shown
                // address, so if several are flagged the last one wins. Any exception drops the
                // remaining entries and skips publishing the list.
                case GET_ADDRESS:
                    try {
                        JSONArray jsonArray = jObject.getJSONArray("addresses");
                        addressBeans = new ArrayList<AddressBean>();
                        for(int i = 0; i < jsonArray.length(); i++){
                            JSONObject jsonObject = (JSONObject)jsonArray.get(i);
                            int id = jsonObject.getInt("id");
                            String position = jsonObject.getString("position");
                            String province = jsonObject.getString("province");
                            String city = jsonObject.getString("city");
                            String address = jsonObject.getString("address");
                            String addressDetail = jsonObject.getString("address_detail");
                            int if_default = jsonObject.getInt("if_default");
                            if(if_default==1) {
                                // The qualified name is needed because the local address string
                                // shadows the field. The shown text is the address followed
                                // directly by its detail, with no separator.
                                YjeDryCleaningView.this.address = address + addressDetail;
                                address_left.setText(YjeDryCleaningView.this.address);
                            }
                            AddressBean addressBean = new AddressBean(id, position, province, city, address, addressDetail, if_default);
                            addressBeans.add(addressBean);
                        }
                        application.setAddressBeans(addressBeans);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    break;
                // Fills in the chosen service's banner, content link and fee, then shows the
                // banner scaled to the screen width.
                case GET_YJE:
                    int width = getWindowManager().getDefaultDisplay().getWidth();
                    try {
                        servicesBean.setSlide_image(jObject.getString("slide_image"));
                        servicesBean.setContent_url(jObject.getString("content_url"));
                        // optString gives an empty string when the key is absent, so an empty
                        // value and the literal text "null" both mean no extra data. Any other
                        // value must itself be a JSON object string that holds yje_service_price.
                        String expand = jObject.optString("expand");
                        if (expand!=null&&!expand.equals("")&&!expand.equals("null")){
                            JSONObject jsonObject = new JSONObject(expand);
                            // The fee is stored through setMove_house_distance, and updateView
                            // reads it back as the per-order service fee.
                            servicesBean.setMove_house_distance(jsonObject.getInt("yje_service_price"));
                        }
                        imageLoader.DisplayImage(servicesBean.getSlide_image(), img, width);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    // Runs even when the parsing above failed, so the fee line shows whatever
                    // value servicesBean already holds.
                    updateView();
                    break;
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dry_cleaning_view);
        Toolbar toolbar=(Toolbar)findViewById(R.id.toolbar);
        toolbar.setTitle("伊嘉尔干洗");
        toolbar.setNavigationIcon(R.mipmap.ic_menu_back);
        toolbar.setTitleTextColor(Color.parseColor("#ffffff"));
        setSupportActionBar(toolbar);
        ActionBar actionBar=this.getSupportActionBar();
        if (actionBar!=null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // The shared application object supplies the cached user, services, view size, addresses
        // and handlers used throughout this screen.
        application=(AntApplication) getApplication();
        userBean=application.getUserBean();
        imageLoader=new ImageLoader(this);
        TextView price=(TextView)findViewById(R.id.price);
        // The loop never stops early, so if several entries have code "07" the last one is used.
        List<ServicesBean> servicesBeans=application.getServicesBeans();
        for(int i=0;i<servicesBeans.size();i++){
            if(servicesBeans.get(i).getCode().equals("07"))
                servicesBean=servicesBeans.get(i);
        }
        RelativeLayout top_rel = (RelativeLayout) findViewById(R.id.top_rel);
        int width = getWindowManager().getDefaultDisplay().getWidth();
        ViewBean viewBean = application.getViewBean();
        // Scales the banner to the screen width while keeping ViewBean's aspect ratio. A
        // 1080-pixel screen with a 720 by 360 ViewBean gives a rate of 1.5 and a height of 540;
        // the float cast prevents integer division.
        float rate = width / (float)viewBean.getWidth();
        LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) top_rel.getLayoutParams();
        linearParams.height = (int) (viewBean.getHeight() * rate);
        linearParams.width = width;
        top_rel.setLayoutParams(linearParams);
        // With no matching service, the title text and the banner's click handler are both left
        // unset.
        if(servicesBean!=null){
            price.setText(servicesBean.getTitle());
            top_rel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(YjeDryCleaningView.this, IndexWebView.class);
                    Bundle b = new Bundle();
                    b.putString("title", servicesBean.getName());
                    b.putString("url", servicesBean.getContent_url());
                    intent.putExtras(b);
                    startActivity(intent);
                }
            });
        }
        mHandler=application.getMainHandler();
        appPrefs = this.getSharedPreferences(ANT_NAME, MODE_PRIVATE);
        money=(TextView)findViewById(R.id.money);
        ImageView plus1=(ImageView)findViewById(R.id.plus1);
        ImageView plus2=(ImageView)findViewById(R.id.plus2);
        ImageView plus3=(ImageView)findViewById(R.id.plus3);
        ImageView plus4=(ImageView)findViewById(R.id.plus4);
        ImageView plus5=(ImageView)findViewById(R.id.plus5);
        sign1=(ImageView)findViewById(R.id.sign1);
        sign2=(ImageView)findViewById(R.id.sign2);
        sign3=(ImageView)findViewById(R.id.sign3);
        sign4=(ImageView)findViewById(R.id.sign4);
        sign5=(ImageView)findViewById(R.id.sign5);
        img=(ImageView)findViewById(R.id.img);
        plus1.setOnClickListener(this);
        plus2.setOnClickListener(this);
        plus3.setOnClickListener(this);
        plus4.setOnClickListener(this);
        plus5.setOnClickListener(this);
        sign1.setOnClickListener(this);
        sign2.setOnClickListener(this);
        sign3.setOnClickListener(this);
        sign4.setOnClickListener(this);
        sign5.setOnClickListener(this);
        number1=(TextView)findViewById(R.id.number1);
        number2=(TextView)findViewById(R.id.number2);
        number3=(TextView)findViewById(R.id.number3);
        number4=(TextView)findViewById(R.id.number4);
        number5=(TextView)findViewById(R.id.number5);
        LinearLayout price1=(LinearLayout)findViewById(R.id.price1);
        LinearLayout price2=(LinearLayout)findViewById(R.id.price2);
        LinearLayout price3=(LinearLayout)findViewById(R.id.price3);
        LinearLayout price4=(LinearLayout)findViewById(R.id.price4);
        LinearLayout price5=(LinearLayout)findViewById(R.id.price5);
        // The per-row price blocks are always hidden on this screen.
        price1.setVisibility(View.GONE);
        price2.setVisibility(View.GONE);
        price3.setVisibility(View.GONE);
        price4.setVisibility(View.GONE);
        price5.setVisibility(View.GONE);

        ImageView img1=(ImageView)findViewById(R.id.img1);
        ImageView img2=(ImageView)findViewById(R.id.img2);
        ImageView img3=(ImageView)findViewById(R.id.img3);
        ImageView img4=(ImageView)findViewById(R.id.img4);
        ImageView img5=(ImageView)findViewById(R.id.img5);
        // Each row image opens its own dialog layout. A new dialog is built on every click, and it
        // can be dismissed by the user.
        img1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final MyDialog myDialog = new MyDialog(YjeDryCleaningView.this,R.layout.dry1_dialog);//myDialog是你自定义的dialog类
                myDialog.setCancelable();
                myDialog.show();
            }
        });
        img2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final MyDialog myDialog = new MyDialog(YjeDryCleaningView.this,R.layout.dry2_dialog);//myDialog是你自定义的dialog类
                myDialog.setCancelable();
                myDialog.show();
            }
        });
        img3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final MyDialog myDialog = new MyDialog(YjeDryCleaningView.this,R.layout.dry3_dialog);//myDialog是你自定义的dialog类
                myDialog.setCancelable();
                myDialog.show();
            }
        });
        img4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final MyDialog myDialog = new MyDialog(YjeDryCleaningView.this,R.layout.dry4_dialog);//myDialog是你自定义的dialog类
                myDialog.setCancelable();
                myDialog.show();
            }
        });
        img5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final MyDialog myDialog = new MyDialog(YjeDryCleaningView.this,R.layout.dry5_dialog);//myDialog是你自定义的dialog类
                myDialog.setCancelable();
                myDialog.show();
            }
        });
        address_left=(TextView)findViewById(R.id.address_left);
        type_left=(TextView)findViewById(R.id.type_left);
        RelativeLayout yje_card = (RelativeLayout)findViewById(R.id.yje_card);
        // The card block is always hidden on this screen.
        yje_card.setVisibility(View.GONE);

        //预约时间
        RelativeLayout time_rel=(RelativeLayout)findViewById(R.id.time_rel);
        // Opens the date picker anchored at the bottom of the screen. Calendar months start at 0,
        // so the month is passed plus one.
        time_rel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);
                int width = dm.widthPixels;
                int height = dm.heightPixels;
                final Calendar c = Calendar.getInstance();
                int currentYear = c.get(Calendar.YEAR);
                int currentMonth = c.get(Calendar.MONTH);
                int currentDate = c.get(Calendar.DAY_OF_MONTH);
                int todayOfWeek=c.get(Calendar.DAY_OF_WEEK);
                int hour= c.get(Calendar.HOUR_OF_DAY);
                // From 20:00 on (hour above 19), the picker starts two days ahead and gets true as
                // its last flag. Earlier in the day it starts one day ahead and gets false.
                if(hour>19){
                    DateDialog dateDialog = new DateDialog(YjeDryCleaningView.this,
                            new DateDialog.PriorityListener() {
                                @Override
                                public void refreshPriorityUI(String date, String month,String year ,String day,String hours,String mins) {
                                    // Stores the appointment as year, month, date, hours and
                                    // minutes concatenated, plus a literal "00"; placeOrder sends
                                    // this as reserve_time. The check below can only enable pay,
                                    // never disable it, because choosing a time can only complete
                                    // the requirements.
                                    selectdate=year+month+date+hours+mins+"00";
                                    type_left.setText(day + hours+"时"+mins+"分");
                                    if(address!=null &&(num1!=0||num2!=0||num3!=0||num4!=0||num5!=0)){
                                        pay.setClickable(true);
                                        pay.setBackgroundResource(R.color.purple);
                                    }
                                }
                            }, currentYear, currentMonth + 1, currentDate + 2, 0, width, height, "选择预约时间",todayOfWeek,true);
                    Window window = dateDialog.getWindow();
                    window.setGravity(Gravity.BOTTOM);
                    window.setWindowAnimations(R.style.dialogstyle);
                    dateDialog.setCancelable(true);
                    dateDialog.show();
                }else{
                    DateDialog dateDialog = new DateDialog(YjeDryCleaningView.this,
                            new DateDialog.PriorityListener() {
                                @Override
                                public void refreshPriorityUI(String date, String month,String year ,String day,String hours,String mins) {
                                    // Same handling as the late-evening branch above.
                                    selectdate=year+month+date+hours+mins+"00";
                                    type_left.setText(day + hours+"时"+mins+"分");
                                    if(address!=null &&(num1!=0||num2!=0||num3!=0||num4!=0||num5!=0)){
                                        pay.setClickable(true);
                                        pay.setBackgroundResource(R.color.purple);
                                    }
                                }
                            }, currentYear, currentMonth + 1, currentDate+1, 0, width, height, "选择预约时间",todayOfWeek,false);
                    Window window = dateDialog.getWindow();
                    window.setGravity(Gravity.BOTTOM);
                    window.setWindowAnimations(R.style.dialogstyle);
                    dateDialog.setCancelable(true);
                    dateDialog.show();
                }

            }
        });
        address_rel = (RelativeLayout)findViewById(R.id.address_rel);
        address_rel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                // No known addresses means there is no list to pick from, so the map screen is
                // opened to enter one. Otherwise the address list opens with mark 1.
                if(addressBeans == null || addressBeans.size() == 0){
                    //直接跳转地图页面，选择地址
                    intent = new Intent(YjeDryCleaningView.this, MapView.class);
                }
                else{
                    intent = new Intent(YjeDryCleaningView.this, CommonAddressView.class);
                    intent.putExtra("mark",1);
                }
                // onActivityResult reads the address only when the returned result code equals
                // REQUSET. The opened screen must therefore finish with that code and an "address"
                // extra.
                startActivityForResult(intent,REQUSET);
            }
        });
        //付款
        pay=(TextView)findViewById(R.id.pay);
        pay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-reads the user on every click, so a login made after this screen opened is
                // picked up. A phone that is null, empty or the text "null" counts as not logged
                // in and sends the user to RegisterView.
                userBean=application.getUserBean();
                if(userBean!=null) {
                    if(userBean.getPhone()!=null&&!"".equals(userBean.getPhone())&&!"null".equals(userBean.getPhone())){
                        AlertDialog confirmDialog = new AlertDialog.Builder(YjeDryCleaningView.this).create();
                        confirmDialog.setTitle("温馨提示");
                        confirmDialog.setMessage("主人，确定要预约吗？");
                        // 添加选择按钮并注册监听
                        confirmDialog.setButton("确定", listener);
                        confirmDialog.setButton2("取消", listener);
                        // 显示对话框
                        confirmDialog.show();
                    }
                    else{
                        Toast.makeText(YjeDryCleaningView.this, "请先登录后再下单", Toast.LENGTH_LONG).show();
                        Intent intent=new Intent(YjeDryCleaningView.this, RegisterView.class);
                        startActivity(intent);
                    }
                }
                else{
                    Toast.makeText(YjeDryCleaningView.this, "请先登录后再下单", Toast.LENGTH_LONG).show();
                    Intent intent=new Intent(YjeDryCleaningView.this, RegisterView.class);
                    startActivity(intent);
                }
            }
        });
        //默认不能点击
        pay.setClickable(false);
        // Requests item group "10", the same service_code that placeOrder sends, plus this
        // service's banner and fee. Both replies arrive later through mhandler.
        queryService("10");
        queryyje_server();
       //查询地址信息
        addressBeans=application.getAddressBeans();
        // Fetches addresses only when the application has none cached. Otherwise the first default
        // entry is shown at once, and the loop stops there.
        if(addressBeans==null||addressBeans.size()==0){
            queryAddress();
        }else{
            for(int i=0;i<addressBeans.size();i++){
                if(addressBeans.get(i).getIf_default()==1){
                    address=addressBeans.get(i).getAddress()+addressBeans.get(i).getAddress_detail();
                    address_left.setText(address);
                    break;
                }
            }
        }
    }

    //确认预约对话框的回调
    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // which is BUTTON_POSITIVE only for the confirm button. placeOrder reads selectdate
            // and the counts at that moment.
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    //提交订单到服务器
                    placeOrder(selectdate);
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Request code for the address pickers. onActivityResult also matches it as the result code
     * that carries a chosen address.
     */
    public static final int REQUSET = 1;//选择地址标识
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A matching result must carry extras with an "address" string, since getExtras is
        // dereferenced without a check.
        switch (resultCode) {
            case REQUSET:
                address = data.getExtras().getString("address");
                address_left.setText(address);
                // Enables pay only if a time and a nonzero count are already set; it leaves the
                // button unchanged otherwise.
                if(selectdate!=null&&(num1!=0||num2!=0||num3!=0||num4!=0||num5!=0)) {
                    pay.setClickable(true);
                    pay.setBackgroundResource(R.color.purple);
                }
                break;
            default:
                break;
        }

    }

    @Override
    public void onClick(View v) {
        // Minus decrements and plus increments one row's count. After any click, including on an
        // unknown view, the pay button is re-evaluated below.
        switch (v.getId()) {
            case R.id.sign1:
                // Decrementing from 0 gives -1, which is undone at once without touching the text,
                // so the count stays at 0.
                num1--;
                if(num1<0)
                    num1++;
                else
                    number1.setText(String.valueOf(num1));
                if(num1==0)
                    sign1.setImageResource(R.mipmap.sign_nor);
                break;
            case R.id.plus1:
                // Increments only from 8 or less, so the count tops out at 9: at 8 it becomes 9,
                // and at 9 a further tap does nothing.
                if(num1<=8){
                    num1++;
                    if(num1<0)
                        num1--;
                    else
                        number1.setText(String.valueOf(num1));
                    if(num1!=0)
                        sign1.setImageResource(R.mipmap.sign_pre);}
                break;
            case R.id.sign2:
                num2--;
                if(num2<0)
                    num2++;
                else
                    number2.setText(String.valueOf(num2));
                if(num2==0)
                    sign2.setImageResource(R.mipmap.sign_nor);
                break;
            case R.id.plus2:
                if(num2<=8){
                    num2++;
                    if(num2<0)
                        num2--;
                    else
                        number2.setText(String.valueOf(num2));
                    if(num2!=0)
                        sign2.setImageResource(R.mipmap.sign_pre);}
                break;
            case R.id.sign3:
                num3--;
                if(num3<0)
                    num3++;
                else
                    number3.setText(String.valueOf(num3));
                if(num3==0)
                    sign3.setImageResource(R.mipmap.sign_nor);
                break;
            case R.id.plus3:
                if(num3<=8){
                    num3++;
                    if(num3<0)
                        num3--;
                    else
                        number3.setText(String.valueOf(num3));
                    if(num3!=0)
                        sign3.setImageResource(R.mipmap.sign_pre);}
                break;
            case R.id.sign4:
                num4--;
                if(num4<0)
                    num4++;
                else
                    number4.setText(String.valueOf(num4));
                if(num4==0)
                    sign4.setImageResource(R.mipmap.sign_nor);
                break;
            case R.id.plus4:
                if(num4<=8){
                    num4++;
                    if(num4<0)
                        num4--;
                    else
                        number4.setText(String.valueOf(num4));
                    if(num4!=0)
                        sign4.setImageResource(R.mipmap.sign_pre);}
                break;
            case R.id.sign5:
                num5--;
                if(num5<0)
                    num5++;
                else
                    number5.setText(String.valueOf(num5));
                if(num5==0)
                    sign5.setImageResource(R.mipmap.sign_nor);
                break;
            case R.id.plus5:
                if(num5<=8){
                    num5++;
                    if(num5<0)
                        num5--;
                    else
                        number5.setText(String.valueOf(num5));
                    if(num5!=0)
                        sign5.setImageResource(R.mipmap.sign_pre);}
                break;
            default:
                break;
        }
        // Unlike the time and address callbacks, this check can also disable the button, for
        // example when the last nonzero count returns to 0.
        if((num1==0&&num2==0&&num3==0&&num4==0&&num5==0)||selectdate==null||address==null){
            pay.setClickable(false);
            pay.setBackgroundResource(R.color.two);
        }else{
            pay.setClickable(true);
            pay.setBackgroundResource(R.color.purple);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // Up navigation closes the screen, and the superclass still receives the item afterwards.
        switch (id) {
            case android.R.id.home:
                finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * 到网络上查询服务信息
     */
    private void queryService(String item) {
        // Uses the region code of the first supported entry, so that list must not be empty. The
        // token is null when none is saved.
        CurrentSupportsBean currentSupportsBean=application.getCurrentSupportsBeans().get(0);
        String urlString = "https://api.homeservice.example/services/"+item+"/items?region="+currentSupportsBean.getCode();
        // The GETSERVER tag routes the reply to the matching branch of succeed.
        final HttpConnectionUtils httpConnectionUtils = new HttpConnectionUtils(mhandler,GETSERVER);
        httpConnectionUtils.get(urlString, appPrefs.getString(TOKEN, null));
    }

    /**
     * 查询伊嘉尔干洗服务信息
     */
    private void queryyje_server() {
        // Same region source and token handling as queryService; the reply goes to the GET_YJE
        // branch.
        CurrentSupportsBean currentSupportsBean=application.getCurrentSupportsBeans().get(0);
        String urlString = "https://api.homeservice.example/services/yje?region=" + currentSupportsBean.getCode();
        final HttpConnectionUtils httpConnectionUtils = new HttpConnectionUtils(mhandler,GET_YJE);
        httpConnectionUtils.get(urlString, appPrefs.getString(TOKEN, null));
    }
    /**
     * 到网络上查询收货地址
     */
    private void queryAddress() {
        // The user path segment comes from SplashyView.uuid, and the reply goes to the GET_ADDRESS
        // branch.
        String url = "https://api.homeservice.example/app/users/" + SplashyView.uuid + "/addresses";
        final HttpConnectionUtils httpConnectionUtils = new HttpConnectionUtils(mhandler,GET_ADDRESS);
        httpConnectionUtils.get(url, appPrefs.getString(TOKEN, null));
    }
    /**
     * 提交订单到服务器
     */
    private void placeOrder(String date) {
        // Builds the order JSON: a fixed service id and code, reserve_time, address, and one items
        // entry for each nonzero row.
        HttpEntity stringEntity = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("service_id", 19);
            jsonObject.put("service_code","10");
            jsonObject.put("reserve_time", date);
            jsonObject.put("address", address);
            JSONArray jsonArray = new JSONArray();
            // Row one maps to serviceBeans index 0, row two to index 1, and so on. With 2 pieces
            // in row three only, items holds a single entry for the third sorted item with
            // unit_number 2.
            if(num1!=0) {
                JSONObject jsonObject1 = new JSONObject();
                jsonObject1.put("item_id", serviceBeans.get(0).getId());
                jsonObject1.put("item_code", serviceBeans.get(0).getItem_code());
                jsonObject1.put("unit_number", num1);
                jsonArray.put(jsonObject1);
            }
            if(num2!=0) {
                JSONObject jsonObject2 = new JSONObject();
                jsonObject2.put("item_id", serviceBeans.get(1).getId());
                jsonObject2.put("item_code", serviceBeans.get(1).getItem_code());
                jsonObject2.put("unit_number", num2);
                jsonArray.put(jsonObject2);
            }
            if(num3!=0){
                JSONObject jsonObject3 = new JSONObject();
                jsonObject3.put("item_id", serviceBeans.get(2).getId());
                jsonObject3.put("item_code", serviceBeans.get(2).getItem_code());
                jsonObject3.put("unit_number", num3);
                jsonArray.put(jsonObject3);
            }
            if(num4!=0){
                JSONObject jsonObject4 = new JSONObject();
                jsonObject4.put("item_id", serviceBeans.get(3).getId());
                jsonObject4.put("item_code", serviceBeans.get(3).getItem_code());
                jsonObject4.put("unit_number", num4);
                jsonArray.put(jsonObject4);
            }
            if(num5!=0){
                JSONObject jsonObject5 = new JSONObject();
                jsonObject5.put("item_id", serviceBeans.get(4).getId());
                jsonObject5.put("item_code", serviceBeans.get(4).getItem_code());
                jsonObject5.put("unit_number", num5);
                jsonArray.put(jsonObject5);
            }
            jsonObject.put("items", jsonArray);
            // The body is UTF-8 encoded, so non-ASCII address text is sent intact.
            stringEntity = new StringEntity(jsonObject.toString(), "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
            // 订单内容没能组成（如服务项目尚未加载）时不下单
            return;
        }
        String urlString = "https://api.homeservice.example/app/orders";
        // With the PLACEORDER tag, a successful reply closes this screen and notifies the other
        // handlers.
        final HttpConnectionUtils httpConnectionUtils = new HttpConnectionUtils(mhandler,PLACEORDER);
        httpConnectionUtils.post(urlString, stringEntity, appPrefs.getString(TOKEN, null));
    }
    /**
     * Called after the item list and after the service details arrive, and shows the fee stored
     * from the GET_YJE reply.
     */
    private void updateView(){
        // 服务列表里没有干洗（07）时没有服务费可显示
        if (servicesBean != null)
            money.setText("服务费：￥" + servicesBean.getMove_house_distance() + "/单");
    }
    /**
     * Sorts ascending by sort_no using subtraction. Comparing sort_no 3 with sort_no 1 returns 2,
     * so the item with 1 comes first.
     */
    public class SortComparator implements Comparator<ServiceBean> {
        @Override
        public int compare(ServiceBean lhs, ServiceBean rhs) {
            return lhs.getSort_no()-rhs.getSort_no();
        }
    }
}
