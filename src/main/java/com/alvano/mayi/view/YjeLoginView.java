/*
 * Binds a card number and phone to the current user in two stages. On the first tap of `complete`,
 * a VIP lookup runs, and its errcode decides between binding at once, showing an error, or
 * requesting a verification code. When the code arrives it is stored in `code`, the code row
 * appears, the phone and card fields are locked, and the button text changes. On the next tap the
 * typed code must equal `code` before the bind PUT is sent. A successful bind records the phone in
 * a UserBean, notifies the MeFragment handler, opens YjeDryCleaningView and finishes.
 * MyYjeLoginHandler is stored in the application between onCreate and onDestroy and can fill in
 * the code field.
 */
package com.alvano.mayi.view;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alvano.mayi.R;
import com.alvano.mayi.application.AntApplication;
import com.alvano.mayi.bean.UserBean;
import com.alvano.mayi.fragment.MeFragment;
import com.alvano.mayi.tools.HttpConnectionUtils;
import com.alvano.mayi.tools.HttpHandler;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class YjeLoginView extends ActionBarActivity {

	private TextView complete;
	/**
	 * Rows whose background or visibility switch once a code is received.
	 */
	private LinearLayout phone_lin, code_lin, card_lin;
	private EditText car_number, phone_number, code_number;
	private AntApplication application;
	private MeFragment.MyHandler meHandler;
	private static final String TOKEN = "token";
	private SharedPreferences appPrefs = null;
	/**
	 * Request numbers echoed back to mhandler.succeed to tell responses apart.
	 */
	private final int YJEBIND = 0, GETCODE = 1, GETVIPINFO = 2;
	/**
	 * Last "randcode" from the server, null until GETCODE succeeds; the typed code is compared
	 * with it locally.
	 */
	private String code = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.yje_login_view);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setNavigationIcon(R.mipmap.ic_menu_back);
		toolbar.setTitle(R.string.yje_login);
		toolbar.setTitleTextColor(Color.parseColor("#ffffff"));
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		MyYjeLoginHandler loginHandler = new MyYjeLoginHandler();
		application = (AntApplication) getApplication();
		// Cleared again in onDestroy, so the application drops this handler once the activity is
		// gone.
		application.setMyYjeLoginHandler(loginHandler);
		meHandler = application.getMeHandler();
		String ANT_NAME = "ant";
		appPrefs = getSharedPreferences(ANT_NAME, MODE_PRIVATE);

		car_number = (EditText) findViewById(R.id.card_edit);
		phone_number = (EditText) findViewById(R.id.phone_edit);
		code_number = (EditText) findViewById(R.id.code_edit);
		phone_lin = (LinearLayout) findViewById(R.id.phone_lin);
		code_lin = (LinearLayout) findViewById(R.id.code_number);
		card_lin = (LinearLayout) findViewById(R.id.card_lin);
		complete = (TextView) findViewById(R.id.complete);
		complete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A non-empty code field means the user is in the second stage.
				if (!code_number.getText().toString().equals("")) {
					// 输入的验证码须与收到的一致才绑定
					if (code_number.getText().toString().equals(code)) {
						yjeBind(phone_number.getText().toString(), car_number
								.getText().toString());
					} else {
						Toast.makeText(YjeLoginView.this, getString(R.string.error_captcha), Toast.LENGTH_LONG).show();
					}
				}else{
					if(car_number.getText().toString().equals("") || phone_number.getText().toString().equals("")){
						Toast.makeText(YjeLoginView.this, getString(R.string.null_error), Toast.LENGTH_LONG).show();
					}else if(complete.getText().equals(getString(R.string.complete_bind))){
						Toast.makeText(YjeLoginView.this, getString(R.string.input_captcha), Toast.LENGTH_LONG).show();
					}else{
						getVipInfo(phone_number.getText().toString(), car_number
								.getText().toString());
					}
				}
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home returns true without calling the superclass; other items defer to it.
		boolean handled;
		int id = item.getItemId();
		switch (id) {
		case android.R.id.home:
			finish();
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	@Override
	protected void onDestroy() {
		application.setMyYjeLoginHandler(null);
		super.onDestroy();
	}

	private void getVipInfo(String phone, String cardNo) {
		// Uri.encode escapes characters such as '&' and '+' so that user input cannot split the
		// query.
		String urlString = "https://api.service.example/app/yjes?phone="
				+ Uri.encode(phone) + "&card_no=" + Uri.encode(cardNo);
		new HttpConnectionUtils(mhandler, GETVIPINFO).get(
				urlString, appPrefs.getString(TOKEN, null));
	}

	private void getCode(String phone) {
		// Stays null if building the JSON fails, and the request is still sent with a null body.
		HttpEntity entity = null;
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("phone", phone);
			entity = new StringEntity(jsonObject.toString(), "utf-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		String urlString = "https://api.service.example/yjerandcode";
		new HttpConnectionUtils(mhandler, GETCODE).post(urlString,
				entity, appPrefs.getString(TOKEN, null));
	}

	private void yjeBind(String phone, String card_no) {
		HttpEntity entity = null;
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("phone", phone);
			jsonObject.put("card_no", card_no);
			entity = new StringEntity(jsonObject.toString(), "utf-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		String urlString = "https://api.service.example/app/users/"
				+ MainActivity.uuid + "/yjebind";
		new HttpConnectionUtils(mhandler, YJEBIND).put(urlString,
				entity, appPrefs.getString(TOKEN, null));
	}

	@SuppressLint("HandlerLeak")
	private Handler mhandler = new HttpHandler(this) {
		@Override
		protected void succeed(JSONObject jObject, int number) {
			super.succeed(jObject, number);
			switch (number) {
			case YJEBIND:
				try {
					// getString throws when "time" is absent, so a reply without it only logs and
					// skips the bind steps.
					String time = jObject.getString("time");
					if (time != null) {
						UserBean userBean = new UserBean();
						userBean.setPhone(jObject.getString("phone"));
						application.setUserBean(userBean);
						meHandler = application.getMeHandler();
						if(meHandler != null){
							// handleMessage is called directly, so MeFragment reacts synchronously
							// on this thread instead of through its queue.
							Message msg = new Message();
							msg.what = 0;
							meHandler.handleMessage(msg);
						}
						// Passes the bound card number to DryCleaningView through its static
						// field.
						DryCleaningView.card_no = car_number.getText().toString();
						Toast.makeText(YjeLoginView.this,
								getString(R.string.binding_ok), Toast.LENGTH_LONG).show();
						Intent intent = new Intent(YjeLoginView.this,
								YjeDryCleaningView.class);
						startActivity(intent);
						finish();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case GETCODE:
				// optString returns "" when the key is absent, so an empty result leaves the UI in
				// the first stage.
				code = jObject.optString("randcode");
				if (!code.equals("")) {
					complete.setText(getString(R.string.complete_bind));
					code_lin.setVisibility(View.VISIBLE);
					phone_lin.setBackgroundResource(R.color.yje_grey);
					card_lin.setBackgroundResource(R.color.yje_grey);
					// Locking both fields keeps the values that yjeBind later reads equal to those
					// used for the code request.
					phone_number.setFocusable(false);
					phone_number.setEnabled(false);
					car_number.setFocusable(false);
					car_number.setEnabled(false);
				}
				break;
			case GETVIPINFO:
				String errcode = jObject.optString("errcode");
				// optString yields "" when errcode is absent, which falls to the default and
				// requests a code.
				switch (errcode) {
				// This errcode skips the verification code and binds immediately with the current
				// field values.
				case "21001":
					yjeBind(phone_number.getText().toString(), car_number
							.getText().toString());
					break;
				case "44002":
					Toast.makeText(YjeLoginView.this,
							getString(R.string.error_captcha), Toast.LENGTH_LONG).show();
					break;
				default:
					getCode(phone_number.getText().toString());
					break;
				}
				break;
			}
		}
	};

	/**
	 * Fills the code field from the "code" string of a what == 0 message; code_number is checked
	 * because the field may not be set yet.
	 */
	public final class MyYjeLoginHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				Bundle b = msg.getData();
				if (code_number != null) {
					code_number.setText(b.getString("code"));
				}
			}
		}
	}
}
