/*
 * Binds a phone number to the current user through an SMS code check. The get-code button
 * validates the number, starts a 60-second lockout timer and posts the number. The code in the
 * reply is kept in sms_code and compared locally with what the user types, and only on a match is
 * the phone sent by PUT. When the bind reply carries a non-empty time, the application's user is
 * replaced by one holding the phone. The me and order handlers then get message 0, and the screen
 * returns result 2.
 */
package com.alvano.mayi.view;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alvano.mayi.R;
import com.alvano.mayi.application.AntApplication;
import com.alvano.mayi.bean.UserBean;
import com.alvano.mayi.fragment.MeFragment;
import com.alvano.mayi.fragment.OrderFragment;
import com.alvano.mayi.tools.HttpConnectionUtils;
import com.alvano.mayi.tools.HttpHandler;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *         注册界面
 */
public class RegisterView extends ActionBarActivity {

	private EditText code;
	private Button getCode;
	/**
	 * Lockout timer for the get-code button, built once in onCreate for 60000 ms with 1000 ms
	 * ticks and restarted on each valid request.
	 */
	private MyCount time;
	private final int GET_SYSTEM = 1;
	private final int GETCODE = 5;
	private final int PHONEBIND = 6;
	private AntApplication application;
	private final String ANT_NAME = "ant";
	private final String TOKEN = "token";
	private SharedPreferences appPrefs = null;
	private String phone_number = null;
	private MeFragment.MyHandler meHandler;
	private OrderFragment.MyOrderHandler orderHandler;
	/**
	 * Code from the last randcode reply; it stays null until a get-code request succeeds, and the
	 * register button will not proceed until then.
	 */
	private String sms_code = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setNavigationIcon(R.mipmap.ic_menu_back);
		toolbar.setTitle(R.string.register);
		toolbar.setTitleTextColor(Color.parseColor("#ffffff"));
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		MyRegisterHandler registerHandler = new MyRegisterHandler();
		application = (AntApplication) getApplication();
		// Exposing this handler through the application lets code outside this screen push a
		// received code into the input field.
		application.setRegisterHandler(registerHandler);
		meHandler = application.getMeHandler();
		orderHandler = application.getOrderHandler();

		appPrefs = getSharedPreferences(ANT_NAME, MODE_PRIVATE);

		code = (EditText) findViewById(R.id.pass);
		getCode = (Button) findViewById(R.id.getcode);
		Button register = (Button) findViewById(R.id.yz);
		TextView agreement = (TextView) findViewById(R.id.agreement);
		time = new MyCount(60000, 1000);
		agreement.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String url = "https://api.service.example/parameters";
				new HttpConnectionUtils(mhandler, GET_SYSTEM).get(url,
						appPrefs.getString(TOKEN, null));
			}
		});
		getCode.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				phone_number = ((EditText) findViewById(R.id.tel)).getText()
						.toString();
				if (!"".equals(phone_number)) {
					if (isMobileNO(phone_number)) {
						// The timer starts before the request is sent, so the button is locked for
						// the full minute whether or not the request succeeds.
						time.start();
						getCode(phone_number);
					} else {
						Toast.makeText(RegisterView.this,getString(R.string.phone_error),
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(RegisterView.this, "请输入手机号码",
							Toast.LENGTH_SHORT).show();
				}

			}
		});
		register.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String codeNum = code.getText().toString();
				// Proceeds only when both the typed code and the received code are non-empty; the
				// phone bound is the one captured at the last get-code press, not the current text
				// of the field.
				if (!"".equals(codeNum) && sms_code != null
						&& !"".equals(sms_code)) {
					if (codeNum.equals(sms_code)) {
						phoneBind(phone_number);
					} else {
						Toast.makeText(RegisterView.this, "验证码错误，请重新输入",
								Toast.LENGTH_SHORT).show();
					}
				} else {
					// The message names the missing piece: with no received code it asks the user
					// to fetch one first, otherwise an empty entry asks for the code.
					if (sms_code != null && !"".equals(sms_code)) {
						if ("".equals(codeNum))
							Toast.makeText(RegisterView.this, "请输入验证码",
									Toast.LENGTH_SHORT).show();
					} else
						Toast.makeText(RegisterView.this, "请先获取验证码",
								Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	public static boolean isMobileNO(String mobiles) {
		Pattern p = Pattern
				.compile("^((13[0-9])|(15[^4,\\D])|(18[0,5-9]))\\d{8}$");
		Matcher m = p.matcher(mobiles);
		return m.matches();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean flag = false;
		int id = item.getItemId();
		if (id == android.R.id.home) {
			finish();
			flag = true;
		} else {
			flag = super.onOptionsItemSelected(item);
		}
		return flag;
	}

	class MyCount extends CountDownTimer {

		public MyCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			getCode.setText("");
			getCode.setClickable(true);
			// Lockout over: the button is clickable again and its original background is restored.
			getCode.setBackgroundResource(R.mipmap.register_code);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			getCode.setBackgroundResource(R.mipmap.waiting_code);
			// Integer division floors the remaining time; for example, 45500 ms left shows 45秒.
			getCode.setText(millisUntilFinished / 1000 + "秒");
			getCode.setClickable(false);
		}

	}

	public final class MyRegisterHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Only message 0 is handled: the code string from its bundle fills the input, guarded
			// by a null check on the field.
			if (msg.what == 0) {
				Bundle b = msg.getData();
				if (code != null) {
					code.setText(b.getString("code"));
				}
			}
		}

	}

	private void getCode(String phone) {
		StringEntity strEntity = null;
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("phone", phone);
			// The body is {"phone": phone} in UTF-8; if building it throws, the request is still
			// posted with a null entity.
			strEntity = new StringEntity(jsonObject.toString(), "utf-8");
			System.out.println("jsonObject:" + jsonObject.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		String url = "https://api.service.example/randcode";
		new HttpConnectionUtils(mhandler, GETCODE).post(url, strEntity, appPrefs.getString(TOKEN, null));
	}
	
	private void phoneBind(String phone){
		StringEntity strEntity = null;
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("phone", phone);
			strEntity = new StringEntity(jsonObject.toString(), "utf-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// PUT to the user's phone resource, with the user id taken from MainActivity.uuid.
		String url = "https://api.service.example/app/users/" + MainActivity.uuid + "/phone";
		new HttpConnectionUtils(mhandler, PHONEBIND).put(url, strEntity, appPrefs.getString(TOKEN, null));
	}

	private Handler mhandler = new HttpHandler(this) {
		@Override
		protected void succeed(JSONObject jObject, int number) {
			super.succeed(jObject, number);
			String url = null;
			switch (number) {
			case GET_SYSTEM:// 获取注册协议
				try {
					// 接受链接
					url = jObject.getString("user_protocol_link");
					Intent intent = new Intent(RegisterView.this,
							IndexWebView.class);
					Bundle b = new Bundle();
					b.putString("title", getResources().getString(R.string.customer_protocol));
					b.putString("url", url);
					intent.putExtras(b);
					startActivity(intent);
				} catch (Exception e) {
				}
				break;
			case GETCODE:
				try {
					sms_code = jObject.getString("randcode");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case PHONEBIND:
				String time = null;
				try {
					time = jObject.getString("time");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// A non-empty time field is taken as a successful bind; otherwise the screen stays
				// open and shows no message.
				if(time!=null && !"".equals(time)){
					UserBean userBean = new UserBean();
					userBean.setPhone(phone_number);
					application.setUserBean(userBean);
					Toast.makeText(RegisterView.this, "绑定成功", Toast.LENGTH_SHORT).show();
					meHandler = application.getMeHandler();
					if(meHandler!=null){
						Message msg = new Message();
						msg.what = 0;
						// handleMessage is called directly, so these handlers run synchronously on
						// this thread before the screen finishes.
						meHandler.handleMessage(msg);
					}
					orderHandler = application.getOrderHandler();
					if(orderHandler!=null){
						Message msg = new Message();
						msg.what = 0;
						orderHandler.handleMessage(msg);
					}
					Intent intent = new Intent();
					// Result code 2 is set before finish so that the calling screen receives it.
					setResult(2, intent);
					finish();
				}
				
				break;
			}
		}
	};
}
