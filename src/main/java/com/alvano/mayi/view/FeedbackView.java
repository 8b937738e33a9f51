/*
 * Collects free-text feedback and posts it to the server. The send button requires the trimmed
 * text to be non-empty and at most 200 characters, and a network to be available, showing a toast
 * for each failure. Otherwise it posts the text with SplashyView.uuid as user id, authorised with
 * Constants.token. httpHandler receives the reply under SEND_FEEDBACK, thanks the user and closes
 * the screen.
 */
package com.alvano.mayi.view;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.alvano.mayi.R;
import com.alvano.mayi.tools.Constants;
import com.alvano.mayi.tools.HttpConnectionUtils;
import com.alvano.mayi.tools.HttpHandler;
import com.alvano.mayi.tools.NetWorkUtil;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class FeedbackView extends ActionBarActivity implements View.OnClickListener{

	private EditText feedback;
	/**
	 * Request code matched in httpHandler.succeed.
	 */
	private final static int SEND_FEEDBACK = 1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback_layout);
		initView();
	}
	private void initView(){
		Toolbar toolbar=(Toolbar)findViewById(R.id.toolbar);
		toolbar.setTitle("意见反馈");
		toolbar.setNavigationIcon(R.mipmap.ic_menu_back);
		toolbar.setTitleTextColor(Color.parseColor("#ffffff"));
		setSupportActionBar(toolbar);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		Button send=(Button)findViewById(R.id.send);
		send.setOnClickListener(this);
		feedback=(EditText)findViewById(R.id.feedback);
		// Places the cursor at the start of the field.
		feedback.setSelection(0);
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.send:
				String feed=feedback.getText().toString().trim();
				// Checks run in order: empty, then length, then network; for example, a
				// 201-character text gets the length toast even when offline.
				if(!"".equals(feed)){
					if(feed.length()<=200){
						if(NetWorkUtil.isNetworkAvailable(this)){
							String url="https://api.service.example/app/customer/suggestions";
							HttpEntity entity=null;
							try {
								JSONObject jsonObject=new JSONObject();
								jsonObject.put("user_id", SplashyView.uuid);
								jsonObject.put("content",feed);
								entity=new StringEntity(jsonObject.toString(), "utf-8");
							} catch (Exception e) {
								e.printStackTrace();
							}
							HttpConnectionUtils httpConnectionUtils=new HttpConnectionUtils(httpHandler, SEND_FEEDBACK);
							httpConnectionUtils.post(url, entity,Constants.token);
						}else{
							Toast.makeText(this, "网络连接不可用，请检查", Toast.LENGTH_LONG).show();
						}
							
					}else{
						Toast.makeText(this, "意见不能超过200字", Toast.LENGTH_LONG).show();
					}
					
				}else{
					Toast.makeText(this, "请输入您宝贵的意见", Toast.LENGTH_LONG).show();
				}
				break;
		}
	}
	/**
	 * Only the SEND_FEEDBACK reply is handled; any successful reply thanks the user and closes the
	 * screen without reading its content.
	 */
	private Handler httpHandler=new HttpHandler(this){

		@Override
		protected void succeed(JSONObject jObject, int number) {
			super.succeed(jObject, number);
			switch (number) {
			case SEND_FEEDBACK:
				try {
					Toast.makeText(FeedbackView.this, "非常感谢您的反馈", Toast.LENGTH_LONG).show();
					finish();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		}
		
	};

}
