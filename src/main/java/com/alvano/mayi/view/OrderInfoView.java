/*
 * Loads one order's details from the server and shows them on screen. onCreate reads order_id from
 * the launching intent, stores it in the static orderId and requests the order with the saved
 * token. The HttpHandler callback for request GETORDERINFO parses the JSON into an OrderInfoBean
 * with its items, optional expand data and optional employees, keeping the parsed lists in fields
 * that updateView and the employee click handler later read. updateView formats the code, service
 * label, times, address and an item summary into the views. The static instance points at the live
 * activity between onCreate and onDestroy.
 */
package com.alvano.mayi.view;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alvano.mayi.R;
import com.alvano.mayi.adapter.EmployeeAdapter;
import com.alvano.mayi.bean.EmployeeBean;
import com.alvano.mayi.bean.ItemServiceBean;
import com.alvano.mayi.bean.MoveExpand;
import com.alvano.mayi.bean.OrderInfoBean;
import com.alvano.mayi.bean.ServiceBean;
import com.alvano.mayi.tools.HttpConnectionUtils;
import com.alvano.mayi.tools.HttpHandler;
import com.alvano.mayi.tools.Tools;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderInfoView extends ActionBarActivity {

    /**
     * Request number passed to HttpConnectionUtils and matched in succeed to route the response to
     * the order parser.
     */
    private final int GETORDERINFO = 5;
    /**
     * Shared-preferences file name and the key holding the auth token sent with the request.
     */
    private final String ANT_NAME = "ant";
    private final String TOKEN = "token";
    private SharedPreferences appPrefs = null;

    private TextView order;
    private TextView type;
    private TextView time;
    private TextView address;
    private TextView info;
    private ListView employee;
    private LinearLayout time_rel;
    private TextView start_time;
    private TextView end_time;
    private TextView count_time;

    /**
     * Cleared and refilled with a single bean per response; updateView reads only index 0.
     */
    private List<OrderInfoBean> orderInfoBeans = new ArrayList<>();

    private List<ItemServiceBean> itemServiceBeans = new ArrayList<>();

    private List<EmployeeBean> employeeBeans = new ArrayList<>();

    private List<MoveExpand> moveExpands = new ArrayList<>();

    /**
     * Static, so it holds the order id of the most recently created instance.
     */
    public static int orderId = 0;

    /**
     * Set in onCreate and reset to null in onDestroy.
     */
    public static OrderInfoView instance;

    private Handler mhandler = new HttpHandler(this){
        @Override
        protected void succeed(JSONObject jObject, int number) {
            super.succeed(jObject, number);
            switch (number){
                case GETORDERINFO:
                    // The lists are reused and cleared, so a repeated response replaces the
                    // earlier data rather than appending to it.
                    if (orderInfoBeans != null) {
                        orderInfoBeans.clear();
                    }else {
                        orderInfoBeans = new ArrayList<>();
                    }

                    try{
                        OrderInfoBean orderInfoBean = new OrderInfoBean();
                        orderInfoBean.setService_id(jObject.getInt("service_id"));
                        orderInfoBean.setService_code(jObject.getString("service_code"));
                        orderInfoBean.setId(jObject.getInt("id"));
                        orderInfoBean.setAddress(jObject.getString("address"));
                        orderInfoBean.setOrder_code(jObject.getString("order_code"));
                        // reserve_time arrives as a number and is kept as its digit string, which
                        // getTime later slices by position.
                        orderInfoBean.setReserve_time(String.valueOf(jObject.getLong("reserve_time")));

                        // optString gives an empty string for a missing key and the text null for
                        // a JSON null, so both are filtered; whether expand is a nested object or
                        // a string holding one, its text is parsed the same way.
                        String expand = jObject.optString("expand");
                        if(expand != null && !expand.equals("") && !expand.equals("null")){
                            System.out.println("expand:"+expand);
                            JSONObject expandJson = new JSONObject(expand);

                            if(moveExpands != null){
                                moveExpands.clear();
                            }else {
                                moveExpands = new ArrayList<>();
                            }
                            MoveExpand moveExpand = new MoveExpand();
                            // These fields use optString and optInt, so a missing key yields empty
                            // text or 0 instead of failing the parse.
                            moveExpand.setMove_house_origin(expandJson.optString("move_house_origin"));
                            moveExpand.setMove_house_destination(expandJson.optString("move_house_destination"));
                            moveExpand.setMove_house_distance(expandJson.optInt("move_house_distance"));
                            moveExpand.setHome_clean_consume(expandJson.optString("home_clean_consume"));
                            moveExpand.setHome_clean_start(expandJson.optString("home_clean_start"));
                            moveExpand.setHome_clean_end(expandJson.optString("home_clean_end"));
                            moveExpands.add(moveExpand);
                        }

                        // items is required: a missing key throws JSONException, which skips
                        // everything after it, including updateView.
                        JSONArray itemList = jObject.getJSONArray("items");
                        if (itemServiceBeans != null) {
                            itemServiceBeans.clear();
                        }else {
                            itemServiceBeans = new ArrayList<>();
                        }

                        for(int i = 0; i < itemList.length(); i++){
                            ItemServiceBean itemServiceBean = new ItemServiceBean();
                            JSONObject jsonObject = (JSONObject)itemList.opt(i);
                            itemServiceBean.setId(jsonObject.getInt("id"));
                            itemServiceBean.setItem_id(jsonObject.getInt("item_id"));
                            itemServiceBean.setUnit_number(jsonObject.getInt("unit_number"));
                            itemServiceBean.setItem_name(jsonObject.getString("item_name"));
                            itemServiceBean.setPrice(jsonObject.getInt("price"));
                            itemServiceBean.setUnit(jsonObject.getString("unit"));
                            itemServiceBean.setItem_code(jsonObject.getString("item_code"));
                            itemServiceBeans.add(itemServiceBean);
                        }
                        // employee_codes is read as text first to rule out an empty value or a
                        // JSON null before it is parsed as an array; when it fails this check the
                        // employee list keeps its earlier contents.
                        if(!jObject.getString("employee_codes").equals("") && !jObject.getString("employee_codes").equals("null") && jObject.getString("employee_codes") != null) {
                            JSONArray employeeList = jObject.getJSONArray("employee_codes");

                            if (employeeBeans != null) {
                                employeeBeans.clear();
                            } else {
                                employeeBeans = new ArrayList<>();
                            }

                            for (int i = 0; i < employeeList.length(); i++) {
                                EmployeeBean employeeBean = new EmployeeBean();
                                JSONObject jsonObject = (JSONObject) employeeList.opt(i);
                                employeeBean.setId(jsonObject.getInt("id"));
                                employeeBean.setJob_code(jsonObject.getString("job_code"));
                                employeeBean.setName(jsonObject.getString("name"));
                                employeeBean.setType(jsonObject.getInt("type"));
                                employeeBean.setImage(jsonObject.getString("image"));
                                employeeBeans.add(employeeBean);
                            }
                            orderInfoBean.setEmployeeBeans(employeeBeans);
                        }

                        orderInfoBean.setMoveExpands(moveExpands);
                        orderInfoBean.setItemServiceBeans(itemServiceBeans);
                        orderInfoBeans.add(orderInfoBean);

                        // Views are refreshed only after every required field has parsed.
                        updateView();

                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info_order_view);
        instance = this;
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.info_orders);
        toolbar.setNavigationIcon(R.mipmap.ic_menu_back);
        toolbar.setTitleTextColor(Color.parseColor("#ffffff"));  //设置主标题的字体颜色为白色
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true); //显示App Icon左侧的back键
        }

        // Requires the launching intent to carry an int order_id; a missing key reads as 0.
        orderId = getIntent().getExtras().getInt("order_id");
        String order_id = String.valueOf(orderId);

        appPrefs = getSharedPreferences(ANT_NAME, MODE_PRIVATE);

        order = (TextView)findViewById(R.id.order);
        type = (TextView)findViewById(R.id.type);
        time = (TextView)findViewById(R.id.time);
        address = (TextView)findViewById(R.id.location);
        info = (TextView)findViewById(R.id.info);
        start_time = (TextView)findViewById(R.id.start_time);
        end_time = (TextView)findViewById(R.id.end_time);
        count_time = (TextView)findViewById(R.id.count_time);
        employee = (ListView)findViewById(R.id.employee);
        time_rel = (LinearLayout)findViewById(R.id.time_rel);

        employee.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked position indexes employeeBeans directly, the same list handed to the
                // adapter in updateView.
                EmployeeBean employeeBean = employeeBeans.get(position);
                Intent intent = new Intent(OrderInfoView.this, EmployeeView.class);
                intent.putExtra("employee_id", String.valueOf(employeeBean.getId()));
                startActivity(intent);
            }
        });

        queryOrderInfo(order_id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch(id){
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void queryOrderInfo(String order){

        String urlString = "https://api.homeservice.example/app/orders/"+order;

        // The response reaches mhandler tagged with GETORDERINFO; the token is null when none has
        // been saved.
        new HttpConnectionUtils(mhandler, GETORDERINFO).get(urlString, appPrefs.getString(TOKEN, null));

    }

    private void updateView(){
        order.setText(orderInfoBeans.get(0).getOrder_code());

        // Tools.getService maps the service code to a display label; when it returns null the type
        // view keeps its layout text.
        if(Tools.getService(this, orderInfoBeans.get(0).getService_code()) != null){
            type.setText(Tools.getService(this, orderInfoBeans.get(0).getService_code()));
        }

        time.setText(getTime(orderInfoBeans.get(0).getReserve_time()));
        List<MoveExpand> moveExpand = orderInfoBeans.get(0).getMoveExpands();

        // For this one service label, the address row shows origin and destination from the first
        // expand entry instead of the order address.
        if("搬家服务".equals(Tools.getService(this, orderInfoBeans.get(0).getService_code()))){
            address.setText("从 "+moveExpand.get(0).getMove_house_origin()+"\n搬到 "+moveExpand.get(0).getMove_house_destination());
        }else {
            address.setText(orderInfoBeans.get(0).getAddress());
        }

        // The time row changes only when expand data exists; for the two cleaning labels it shows
        // start, end and hours, otherwise it is hidden.
        if(moveExpand.size() > 0){
            if("新居开荒".equals(Tools.getService(this, orderInfoBeans.get(0).getService_code())) || "家庭保洁".equals(Tools.getService(this, orderInfoBeans.get(0).getService_code()))){
                time_rel.setVisibility(View.VISIBLE);
                start_time.setText(getTime(moveExpand.get(0).getHome_clean_start()));
                end_time.setText(getTime(moveExpand.get(0).getHome_clean_end()));
                count_time.setText(moveExpand.get(0).getHome_clean_consume()+"小时");
            }else {
                time_rel.setVisibility(View.GONE);
            }
        }


        String info_item = null;
        StringBuilder builder = new StringBuilder();
        // Joins items as name X count with " , " between them, e.g. item A with 2 units and item B
        // with 1 gives "A X 2 , B X 1".
        for(int i = 0; i < itemServiceBeans.size(); i++){
            info_item = itemServiceBeans.get(i).getItem_name() + " X " +itemServiceBeans.get(i).getUnit_number();
            if(i != 0)
                builder.append(" , ");
            builder.append(info_item);
        }

        info.setText(builder.toString());

        // The adapter is set only when employees exist, so an order without any leaves the list
        // view empty.
        if(employeeBeans.size() > 0){
            EmployeeAdapter adapter = new EmployeeAdapter(this, employeeBeans);
            employee.setAdapter(adapter);
        }
    }

    /**
     * Expects at least 14 characters laid out as YYYYMMDDhhmmss and returns YYYY/MM/DD hh:mm:ss;
     * shorter input throws StringIndexOutOfBoundsException.
     */
    private String getTime(String times) {
        String year = times.substring(0, 4);
        String month = times.substring(4, 6);
        String day = times.substring(6, 8);
        String clock = times.substring(8, 10) + ":" + times.substring(10, 12) + ":" + times.substring(12, 14);

        //生成时间格式
        return year + "/" + month + "/" + day + " " + clock;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        instance = null;
    }

    /**
     * Orders ServiceBean objects by ascending sort_no, e.g. 3 against 5 returns -2 so 3 comes
     * first; as a raw Comparator it fails with ClassCastException on other element types.
     */
    public class SortComparator implements Comparator{
        @Override
        public int compare(Object lhs, Object rhs) {
            ServiceBean a = (ServiceBean)lhs;
            ServiceBean b = (ServiceBean)rhs;
            return a.getSort_no() - b.getSort_no();
        }
    }

}
