/*
 * Shows the signed-in user's orders that are waiting to be shared as a pull-to-refresh list, and
 * lets each one be shared to friends. Loading goes from queryOrder to httpHandler under request
 * code GETOEDER, which fills orderBeanList and the adapter. A share goes through two round trips:
 * handler message 1 fetches share content and httpHandler code 1 hands it to WXShareTool; handler
 * message SHARE marks the order as shared and httpHandler SHARE drops its row. The orderId and
 * position fields carry the chosen order from the first step to the second, so a new message 1
 * overwrites them before an earlier share has finished.
 */
package com.alvano.mayi.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.alvano.mayi.R;
import com.alvano.mayi.adapter.ShareFriendAdapter;
import com.alvano.mayi.application.AntApplication;
import com.alvano.mayi.bean.OrderBean;
import com.alvano.mayi.tools.DownLoadImage;
import com.alvano.mayi.tools.HttpConnectionUtils;
import com.alvano.mayi.tools.HttpHandler;
import com.alvano.mayi.tools.WXShareTool;
import com.alvano.mayi.ui.pulltorefresh.ILoadingLayout;
import com.alvano.mayi.ui.pulltorefresh.PullToRefreshBase;
import com.alvano.mayi.ui.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity whose network replies arrive through httpHandler's succeed callback and whose list rows
 * talk back through handler.
 */
public class ShareFriendView extends ActionBarActivity {
    private PullToRefreshListView mListView;
    /**
     * Backing list given to the adapter; it is changed in place (cleared, appended, removed from)
     * so the adapter keeps seeing the same list object.
     */
    private List<OrderBean> orderBeanList = new ArrayList<OrderBean>();
    private ShareFriendAdapter adapter;
    private final String TOKEN = "token";
    private SharedPreferences appPrefs = null;
    private final String ANT_NAME = "ant";
    private final int GETOEDER = 5;//获取订单
    private ImageView order_null_img;
    private AntApplication application;
    /**
     * True means the next GETOEDER reply replaces the list; false means it appends a further page.
     */
    private boolean isDownRef = true;// 判断是下拉还是上拉
    /**
     * Both fields are set by handler message 1 and read later by the SHARE steps, to build the
     * share URL and to pick the row to remove.
     */
    private int orderId;
    private int position;
    private final int SHARE = 2;
    private LinearLayout orderLayout;
    /**
     * Sets up the toolbar as the action bar with a back arrow, then builds the list and starts the
     * first load.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.friend_layout);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        //设置主标题
        toolbar.setTitle(R.string.share_friends);
        //设置导航图标要在setSupportActionBar()方法前面 否则不显示图标
        toolbar.setNavigationIcon(R.mipmap.ic_menu_back);
        //设置标题字体的颜色
        toolbar.setTitleTextColor(Color.parseColor("#ffffff"));
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            //显示导航返回图标
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        initView();
    }

    /**
     * 初始化控件
     */
    private void initView() {
        mListView = (PullToRefreshListView) findViewById(R.id.listView);
        appPrefs = getSharedPreferences(ANT_NAME, Context.MODE_PRIVATE);// 存储个人信息工具类
        application = (AntApplication) getApplication();
        order_null_img = (ImageView) findViewById(R.id.order_null_img);
        orderLayout = (LinearLayout) findViewById(R.id.order);
        // The first load uses cursor 0 while isDownRef still holds its initial true, so the reply
        // fills an empty list.
        queryOrder(0);

        // Pull-down reloads from page one. Pull-up asks for orders after the id of the last row
        // shown.
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                isDownRef = true;
                queryOrder(0);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                isDownRef = false;
                // Example: if the last row has id 42, the pull-up calls queryOrder(42) with
                // isDownRef false, so the reply is appended after the 42 row. With no rows it
                // falls back to cursor 0.
                if (orderBeanList.size() > 0) {
                    queryOrder((orderBeanList.get(orderBeanList.size() - 1)
                            .getId()));
                } else {
                    queryOrder(0);
                }
            }

        });
        initIndicator();
    }

    /**
     * 上拉刷新 下拉刷新 提示信息
     */
    private void initIndicator() {
        // The proxy for the header (true, false) and the one for the footer (false, true) get
        // separate labels, so pulling down and pulling up show different hints.
        ILoadingLayout startLabels = mListView
                .getLoadingLayoutProxy(true, false);
        startLabels.setPullLabel("下拉刷新");// 刚下拉时，显示的提示
        startLabels.setRefreshingLabel("正在刷新...");// 刷新时
        startLabels.setReleaseLabel("松开刷新");// 下拉达到一定距离时，显示的提示

        ILoadingLayout endLabels = mListView.getLoadingLayoutProxy(false, true);
        endLabels.setPullLabel("上拉刷新");// 刚上拉时，显示的提示
        endLabels.setRefreshingLabel("正在刷新...");// 刷新时
        endLabels.setReleaseLabel("松开刷新");// 上拉达到一定距离时，显示的提示
    }

    /**
     * 查询待分享的订单
     *
     * @param last_cursor 0 代表查询第一页 否则查询当前id之后的数据
     */
    private void queryOrder(int last_cursor) {
        // The query combines the user id kept by SplashyView, the paging cursor and a fixed share
        // status.
        String queryOrderUrl = "https://api.mayiguanjia.cn/app/orders?user_id=" + SplashyView.uuid + "&last_cursor="
                + last_cursor + "&status=" + "share";
        // The request code GETOEDER is what routes the reply to the matching case in httpHandler's
        // succeed.
        HttpConnectionUtils httpUtil = new HttpConnectionUtils(httpHandler, GETOEDER);
        // The saved token is sent with the request; it is null if no token has been stored under
        // the "token" key.
        httpUtil.get(queryOrderUrl, appPrefs.getString(TOKEN, null));
    }

    /**
     * Receives share steps on the main thread. It is given to ShareFriendAdapter when the adapter
     * is built, and is registered with the application before a share is sent.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Message 1 carries the chosen row's service code, order id and list position in
                // its Bundle, and asks the server for the share content for that service.
                case 1:
                    Bundle bundle = msg.getData();
                    String serviceCode = bundle.getString("serviceCode");
                    orderId = bundle.getInt("orderId");
                    position = bundle.getInt("position");
                    String shareUrl = "https://api.mayiguanjia.cn/shares?type=moments&service_code=" + serviceCode;
                    HttpConnectionUtils utils = new HttpConnectionUtils(httpHandler, 1);
                    utils.get(shareUrl, appPrefs.getString(TOKEN, null));
                    break;
                // Reports the order to the server as shared, using the orderId stored by the last
                // message 1.
                case SHARE://分享好友
                    String putUrl = "https://api.mayiguanjia.cn/app/orders/" + orderId + "/share";
                    HttpEntity entity = null;
                    JSONObject object;
                    try {
                        object = new JSONObject();
                        object.put("user_id", SplashyView.uuid);
                        // The body is a JSON object holding only user_id, encoded as UTF-8.
                        entity = new StringEntity(object.toString(), "utf-8");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The request code SHARE routes the PUT reply to the SHARE case below, where
                    // the row is removed.
                    HttpConnectionUtils utilPut = new HttpConnectionUtils(httpHandler, SHARE);
                    utilPut.put(putUrl, entity, appPrefs.getString(TOKEN, null));
                    break;
                // Message 4 only shows a toast saying the sharing was cancelled; the order stays
                // in the list.
                case 4:
                    Toast.makeText(ShareFriendView.this, "取消晒单", Toast.LENGTH_LONG).show();
                    break;
            }
        }
    };
    /**
     * 网络请求
     */
    private HttpHandler httpHandler = new HttpHandler(this) {

        // Each reply is dispatched on the request code that was passed to HttpConnectionUtils when
        // the request was made. Codes other than 1, SHARE and GETOEDER are ignored after the base
        // class has run.
        @Override
        protected void succeed(JSONObject jObject, int code) {
            super.succeed(jObject, code);
            switch (code) {
                case 1:
                    // The handler is registered with the application before the share starts, so a
                    // later SHARE message can reach this activity.
                    application.setShareHandler(handler);
                    try {
                        // A missing title, image, link or description key throws, and the catch
                        // below skips the share entirely.
                        final String title = jObject.getString("title");
                        final String image = jObject.getString("image");
                        final String link = jObject.getString("link");
                        final String description = jObject.getString("description");
                        // An image URL that is empty or the literal text "null" is treated as
                        // absent.
                        if (image != null && !"".equals(image) && !"null".equals(image)) {
                            // The download finishes in a callback, so the share is only sent once
                            // the image bytes have arrived and been decoded.
                            DownLoadImage.downLoad(image, new DownLoadImage.LoadImageCallback() {
                                @Override
                                public void loadImage(byte[] imageBytes) {
                                    Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0,
                                            imageBytes.length);
                                    WXShareTool.shareWebPage(ShareFriendView.this, link, title, description, bitmap, 0);
                                }
                            });
                        } else {
                            // Without a usable image URL, a bundled mipmap is used as the
                            // thumbnail instead.
                            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.send_music_thumb);
                            WXShareTool.shareWebPage(ShareFriendView.this, link, title, description, bitmap, 0);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;
                case SHARE:
                    // The bounds check skips the removal when position is no longer a valid index,
                    // for example after the list was reloaded to fewer rows.
                    if (position < orderBeanList.size()) {
                        orderBeanList.remove(position);
                    }
                    // When the last order is removed, the empty-state image replaces the list
                    // instead of refreshing the adapter.
                    if (orderBeanList == null || orderBeanList.size() == 0) {
                        order_null_img.setVisibility(View.VISIBLE);
                        orderLayout.setVisibility(View.GONE);
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                    Toast.makeText(ShareFriendView.this, getResources().getString(R.string.share_success), Toast.LENGTH_LONG).show();
                    break;
                case GETOEDER:
                    // Only a pull-down or first load clears the old rows; a pull-up keeps them and
                    // the new page is appended.
                    if (isDownRef) {
                        if (orderBeanList != null) {
                            orderBeanList.clear();
                        } else {
                            orderBeanList = new ArrayList<OrderBean>();
                        }
                    }

                    try {
                        JSONArray jsonArray = jObject.getJSONArray("orders");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            OrderBean orderBean = new OrderBean();
                            JSONObject object = (JSONObject) jsonArray.opt(i);
                            // Orders whose status is 99 are left out of the list.
                            if (object.getInt("status") != 99) {
                                orderBean.setId(object.getInt("id"));
                                orderBean.setAddress(object.getString("address"));
                                orderBean.setIndividuation(object
                                        .getString("individuation"));
                                orderBean.setStatus(object.getInt("status"));
                                orderBean.setOrder_code(object
                                        .getString("order_code"));
                                orderBean.setService_id(object
                                        .getInt("service_id"));
                                orderBean.setService_code(object.getString("service_code"));
                                orderBean.setReserve_time(object
                                        .getString("reserve_time"));
                                orderBean.setFinish(object.getInt("finish"));
                                orderBean.setEvaluate(object.getInt("evaluate"));
                                orderBean.setShare(object.getInt("share"));
                                orderBeanList.add(orderBean);
                            }
                        }
                        // Visibility is chosen from the whole list, so after a pull-up an empty
                        // page still leaves the earlier rows on show.
                        if (orderBeanList != null && orderBeanList.size() != 0) {
                            order_null_img.setVisibility(View.GONE);
                            orderLayout.setVisibility(View.VISIBLE);
                            // 上拉加载的下一页接在列表后面，不回到顶部
                            if (adapter == null) {
                                // The adapter is made once, on the first reply that has rows;
                                // later replies only notify it, because it holds the same list.
                                adapter = new ShareFriendAdapter(ShareFriendView.this, orderBeanList, handler);
                                mListView.setAdapter(adapter);
                            } else {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            order_null_img.setVisibility(View.VISIBLE);
                            orderLayout.setVisibility(View.GONE);
                        }
                        // The refresh animation is stopped whether or not the page had rows.
                        mListView.onRefreshComplete();
                        isDownRef = true;//默认下拉加载数据
                    } catch (JSONException e) {
                        e.printStackTrace();
                        mListView.onRefreshComplete();
                        // On a JSON parse error the spinner is still stopped and the mode is
                        // reset, so the list is not left refreshing. Rows that were parsed before
                        // the error stay in the list, but the adapter is not notified.
                        isDownRef = true;
                    }
                    break;
            }
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // Pressing the toolbar back arrow closes the activity, returning to the previous
            // screen.
            case android.R.id.home://默认返回图标，id是android.R.id.home
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

}
