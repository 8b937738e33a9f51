/*
 * Lets the user build a car record (brand, plate number, colour) and register it with the server,
 * then refreshes the app's cached car list and returns the new car to the caller. Brand comes back
 * from BrandView through onActivityResult, and colour comes from a dialog list whose adapter posts
 * to handler. Submitting posts JSON to the user's cars endpoint. If no token is stored, it logs in
 * first and resends the saved entity when the token arrives. httpHandler chains the steps by
 * request code: ADD_CAR, then GET_CAR_INFO, which finishes the activity.
 */
package com.alvano.mayi.view;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alvano.mayi.R;
import com.alvano.mayi.adapter.ColorAdapter;
import com.alvano.mayi.application.AntApplication;
import com.alvano.mayi.bean.CarBean;
import com.alvano.mayi.tools.HttpConnectionUtils;
import com.alvano.mayi.tools.HttpHandler;
import com.alvano.mayi.tools.Tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddCarView extends ActionBarActivity {
    private ImageView colorImage;  //车色
    /**
     * Starts non-null, so the colour check on submit only fails if the colour dialog hands back a
     * null colour.
     */
    private String color = "黑色";
    private String brand = null; //品牌
    private TextView brandText; //品牌
    private EditText carNo; //车牌号
    private AlertDialog alertDialog;
    private AntApplication application;
    private CarBean carBean;
    /**
     * Kept as a field so the GETTOKEN success branch can post the same body again after login.
     */
    private HttpEntity entity; //待添加的车辆，无token时登录后再发出
    /**
     * Request codes given to HttpConnectionUtils come back as the number argument of
     * httpHandler.succeed, so they must stay distinct from each other.
     */
    private final static int ADD_CAR = 1;
    private final static int GET_CAR_INFO = 3;
    private final int GETTOKEN = 4;
    private final String TOKEN = "token";
    private SharedPreferences appPrefs = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_car_layout);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.add_car);                     //设置标题
        toolbar.setNavigationIcon(R.mipmap.ic_menu_back);
        toolbar.setTitleTextColor(Color.parseColor("#ffffff"));  //设置标题颜色
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        initView();
    }

    private void initView() {
        String ANT_NAME = "ant";
        // The token is read from these prefs under TOKEN on every request, so a token saved by the
        // login branch is reused on later visits.
        appPrefs = getSharedPreferences(ANT_NAME, MODE_PRIVATE);
        application = (AntApplication) getApplication();
        RelativeLayout brandLayout = (RelativeLayout) findViewById(R.id.car_type);
        RelativeLayout colorLayout = (RelativeLayout) findViewById(R.id.color);
        colorImage = (ImageView) findViewById(R.id.color_img_edit);
        brandText = (TextView) findViewById(R.id.type_text);
        final Button button = (Button) findViewById(R.id.send);
        carNo = (EditText) findViewById(R.id.car_no_text);
        brandLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AddCarView.this, BrandView.class);
                // The brand comes back in onActivityResult, which checks the result code 3 rather
                // than this request code.
                startActivityForResult(intent, 1);
            }
        });
        colorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showColor();
            }
        });
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String carNumber = carNo.getText().toString();
                // brand stays null until BrandView returns or handler gets message 2, so
                // submitting before choosing a brand only shows the toast.
                if (color == null || brand == null || "".equals(carNumber)) {
                    Toast.makeText(AddCarView.this, "请填写车辆完整信息", Toast.LENGTH_LONG).show();
                } else if (carNumber.length() < 10) {
                    // Turned off before any network call so a second tap can't start another post;
                    // nothing in this class turns it back on.
                    button.setClickable(false);
                    carBean = new CarBean(brand, carNumber, color, 0);
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("brand", carBean.getBrand());
                        jsonObject.put("number", carBean.getNumber());
                        jsonObject.put("color", carBean.getColor());
                        entity = new StringEntity(jsonObject.toString(), "utf-8");
                        // With no stored token the post is deferred: login's GETTOKEN reply stores
                        // the token and sends entity from httpHandler.
                        if (appPrefs.getString(TOKEN, null) == null) {
                            login(GETTOKEN);
                            return;
                        }
                        String url = "https://api.carservice.example/app/users/" + SplashyView.uuid + "/cars";
                        HttpConnectionUtils connectionUtils = new HttpConnectionUtils(httpHandler, ADD_CAR);
                        connectionUtils.post(url, entity, appPrefs.getString(TOKEN, null));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(AddCarView.this, "车牌号长度小于10", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Posts device system and model to the users endpoint with a null token; number picks which
     * httpHandler branch handles the reply. If building the JSON throws, stringEntity stays null
     * and is posted as is.
     */
    private void login(int number) {
        HttpEntity stringEntity = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("system",Tools.sysetem);
            jsonObject.put("model",Tools.model);
            stringEntity = new StringEntity(jsonObject.toString(), "utf-8");
            System.out.println("jsonObject:"+jsonObject.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        String urlString = "https://api.carservice.example/app/users";
        HttpConnectionUtils connectionUtils = new HttpConnectionUtils(httpHandler, number);
        connectionUtils.post(urlString, stringEntity, null);
    }

    //显示颜色
    private void showColor() {
        // Sizes the dialog from the default display, e.g. 1080x1920 gives width 864 (0.8×1080) and
        // height 960 (0.5×1920).
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        alertDialog = builder.create();
        View view = LayoutInflater.from(this).inflate(R.layout.pop_color_layout, null);
        ListView colorListView = (ListView) view.findViewById(R.id.listView);
        String[] colors = getResources().getStringArray(R.array.color);
        List<String> list = new ArrayList<String>();
        Collections.addAll(list, colors);
        ColorAdapter colorAdapter = new ColorAdapter(list, this, handler);
        colorListView.setAdapter(colorAdapter);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        WindowManager windowManager = getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        params.height = (int) (display.getHeight() * 0.5);
        params.width = (int) (display.getWidth() * 0.8);
        // setLayout and setContentView are applied to the dialog's window after show, replacing
        // the empty builder content with the colour list.
        alertDialog.show();
        alertDialog.getWindow().setLayout(params.width, params.height);
        alertDialog.setContentView(view);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 3 carries a "brand" extra; other results leave brand unchanged.
        switch (resultCode) {
            case 3:
                brand = data.getExtras().getString("brand");
                brandText.setText(brand);
                break;
            default:
                break;
        }
    }

    /**
     * Receives the colour choice from ColorAdapter (what 1) and a brand choice (what 2) on the
     * main thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    final Bundle bundle = msg.getData();
                    color = bundle.getString("color");
                    int key = bundle.getInt("key");
                    // key indexes colorPic, which has 7 entries; a key of 7 or more still sets
                    // color and closes the dialog but leaves the image as it was.
                    if (key < colorPic.length) {
                        colorImage.setImageResource(colorPic[key]);
                    }
                    alertDialog.dismiss();
                    break;
                case 2:
                    Bundle brandBundle = msg.getData();
                    brand = brandBundle.getString("brand");
                    brandText.setText(brand);
                    break;
            }
        }
    };
    /**
     * Order must match the colour string array so each adapter key shows its matching swatch.
     */
    private int colorPic[] = {R.mipmap.black, R.mipmap.gray, R.mipmap.white, R.mipmap.yellow, R.mipmap.orange_color, R.mipmap.red, R.mipmap.green};

    private Handler httpHandler = new HttpHandler(this) {
        @Override
        protected void succeed(JSONObject jObject, int number) {
            super.succeed(jObject, number);
            switch (number) {
                case ADD_CAR:
                    try {
                        // Gives the pending carBean its server id before the list reload, so the
                        // car returned to the caller carries that id.
                        carBean.setId(jObject.getInt("id"));
                        String urlString = "https://api.carservice.example/app/users/" + SplashyView.uuid + "/cars";
                        HttpConnectionUtils connectionUtils = new HttpConnectionUtils(httpHandler, GET_CAR_INFO);
                        connectionUtils.get(urlString, appPrefs.getString(TOKEN, null));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case GETTOKEN:
                    // The login reply's "xsrf-token" becomes the stored token; if the key is
                    // missing, the exception is printed and the old value stays.
                    SharedPreferences.Editor prefsEditor = appPrefs.edit();
                    try {
                        prefsEditor.putString(TOKEN, jObject.getString("xsrf-token"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // apply updates the in-memory prefs at once, so the getString on the next line
                    // already sees the new token.
                    prefsEditor.apply();
                    // 登录返回后再添加车辆
                    new HttpConnectionUtils(httpHandler, ADD_CAR).post("https://api.carservice.example/app/users/" + SplashyView.uuid + "/cars", entity, appPrefs.getString(TOKEN, null));
                    break;
                case GET_CAR_INFO:
                    try {
                        JSONArray jsonArray = jObject.getJSONArray("cars");
                        List<CarBean> carBeans = new ArrayList<>();
                        // Rebuilds the whole list from the server reply and replaces the
                        // application's cached cars with it.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                            int id = jsonObject.getInt("id");
                            String brand = jsonObject.getString("brand");
                            String num = jsonObject.getString("number");
                            String color = jsonObject.getString("color");
                            int if_default = jsonObject.getInt("if_default");
                            CarBean carBean = new CarBean(id, brand, num, color, if_default);
                            carBeans.add(carBean);
                        }
                        application.setCarBeans(carBeans);
                        Intent intent = new Intent();
                        Bundle bundle = new Bundle();
                        // The loop's carBean is scoped to the loop, so this is the field built on
                        // submit, with the id set in the ADD_CAR branch.
                        bundle.putSerializable("car", carBean);
                        intent.putExtras(bundle);
                        // The caller receives result code 1 with the new car under "car"; if
                        // parsing throws, the activity stays open.
                        setResult(1, intent);
                        AddCarView.this.finish();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The toolbar back arrow closes the activity without sending a result.
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
