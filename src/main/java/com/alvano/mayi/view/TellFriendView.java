/*
 * Lets the user share a friend-invite image through WeChat. Tapping the image checks that WeChat
 * is installed and supports the API, then requests share data. httpHandler's GET_SHARE branch
 * downloads the returned image and hands the decoded bitmap to WXShareTool. The separate
 * `handler`, stored in the application on each tap, issues follow-up requests: a moments share for
 * a service code, or an invite PUT for SplashyView.uuid. msgApi must be created in onCreate before
 * initView attaches the click listener that uses it.
 */
package com.alvano.mayi.view;

import android.annotation.SuppressLint;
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
import android.widget.Toast;

import com.alvano.mayi.R;
import com.alvano.mayi.application.AntApplication;
import com.alvano.mayi.tools.Constants;
import com.alvano.mayi.tools.DownLoadImage;
import com.alvano.mayi.tools.HttpConnectionUtils;
import com.alvano.mayi.tools.HttpHandler;
import com.alvano.mayi.tools.WXShareTool;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONObject;

public class TellFriendView extends ActionBarActivity {
	private ImageView tell_img;
	private AntApplication application;
	/**
	 * Each value is both a Message.what code for `handler` and a request number passed to
	 * HttpConnectionUtils, which httpHandler.succeed receives back as `number`.
	 */
	private final int GET_SHARE = 1, INVITE = 2;
	/**
	 * Set only from the GET_SHARE message bundle in `handler`.
	 */
	private int orderId;
	private int position;
	/**
	 * Key of the auth token in the "ant" preferences; a missing token is sent as null.
	 */
	private static final String TOKEN = "token";
	/**
	 * 文件存储对象
	 */
	private SharedPreferences appPrefs = null;
	/**
	 * 文件名
	 */
	private static final String ANT_NAME = "ant";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tell_friend_layout);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.tell_friend);
		toolbar.setNavigationIcon(R.mipmap.ic_menu_back);
		toolbar.setTitleTextColor(Color.parseColor("#ffffff"));
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		// Created and registered before initView, because the click listener queries msgApi.
		msgApi = WXAPIFactory.createWXAPI(this, Constants.APP_ID, false);
		// 将应用的appId注册到微信
		msgApi.registerApp(Constants.APP_ID);

		initView();
	}

	private void initView() {
		appPrefs = getSharedPreferences(ANT_NAME, MODE_PRIVATE);
		application = (AntApplication) getApplication();
		tell_img = (ImageView) findViewById(R.id.tell_img);
		tell_img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Installation is checked before API support, so only one toast is shown per tap.
				if (!msgApi.isWXAppInstalled()) {
					Toast.makeText(TellFriendView.this,
							"抱歉，您还没有安装微信", Toast.LENGTH_LONG)
							.show();
				} else if (!msgApi.isWXAppSupportAPI()) {
					Toast.makeText(TellFriendView.this,
							"抱歉，您的微信版本不支持", Toast.LENGTH_LONG)
							.show();
				} else {
					// Stores `handler` in the application before the request goes out.
					application.setShareHandler(handler);
					String url = "https://api.service.example/shares?type=friend";
					// The response arrives in httpHandler.succeed with number GET_SHARE.
					new HttpConnectionUtils(httpHandler, GET_SHARE).get(
							url, appPrefs.getString(TOKEN, null));
				}

			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}
		// After finish() the item still goes to the superclass, and its result is returned.
		return super.onOptionsItemSelected(item);
	}

	private IWXAPI msgApi;

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case GET_SHARE:
				Bundle bundle = msg.getData();
				String serviceCode = bundle.getString("serviceCode");
				orderId = bundle.getInt("orderId");
				position = bundle.getInt("position");
				// serviceCode is appended unencoded; a bundle without it yields the text "null" in
				// the URL.
				String url = "https://api.service.example/shares?type=moments&service_code="
						+ serviceCode;
				// Reuses GET_SHARE, so the moments response takes the same image-download path as
				// the friend share.
				new HttpConnectionUtils(httpHandler, GET_SHARE).get(
						url, appPrefs.getString(TOKEN, null));
				break;
			case INVITE:
				String inviteUrl = "https://api.service.example/app/users/" + SplashyView.uuid
						+ "/invite";
				// PUT with no body; on success httpHandler shows the "told friend" toast.
				new HttpConnectionUtils(httpHandler, INVITE).put(
						inviteUrl, null, appPrefs.getString(TOKEN, null));
				break;
			case 4:
				Toast.makeText(TellFriendView.this, "取消晒单",
						Toast.LENGTH_LONG).show();
			default:
				break;
			}
		}

	};

	@SuppressLint("HandlerLeak")
	private Handler httpHandler = new HttpHandler(this) {
		@Override
		protected void succeed(JSONObject jObject, int number) {
			super.succeed(jObject, number);
			switch (number) {
			case GET_SHARE:
				try {
					String image = jObject.getString("image");
					// JSONObject.getString returns the text "null" for a JSON null, so both checks
					// are needed to skip a missing image.
					if (image != null && !"null".equals(image)) {
						// Drops everything from the last '?', e.g. "a/b.png?v=3" becomes
						// "a/b.png".
						if (image.lastIndexOf("?") != -1) {
							image = image.substring(0, image.lastIndexOf("?"));
						}
						DownLoadImage.downLoad(image, new DownLoadImage.LoadImageCallback() {
							@Override
							public void loadImage(byte[] result) {
								// Decodes the full downloaded byte array inside the download
								// callback.
								Bitmap bitmap = BitmapFactory.decodeByteArray(
										result, 0, result.length);
								WXShareTool.shareImage(TellFriendView.this, bitmap,
										1);
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case INVITE:
				Toast.makeText(TellFriendView.this, "成功告诉好友",
						Toast.LENGTH_LONG).show();
				break;
			}
		}
	};
}
