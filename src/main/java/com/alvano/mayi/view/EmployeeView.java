/*
 * Shows one service employee's profile, which it loads from a remote API when the screen opens.
 * onCreate takes the employee id from the launching intent and a token from the ant preferences,
 * then issues a GET whose reply comes back to mhandler under the GETEMPLOYEE code. succeed parses
 * the JSON into an EmployeeInfoBean, keeps it as the only entry in employeeBeans, and splits the
 * comma-separated image fields into URL arrays. Only after that does updateView fill in the name,
 * job code and images. It also makes the ID-card and work-card thumbnails open ImagePagerActivity
 * with their whole URL arrays.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.alvano.mayi.R;
import com.alvano.mayi.bean.EmployeeInfoBean;
import com.alvano.mayi.tools.HttpConnectionUtils;
import com.alvano.mayi.tools.HttpHandler;
import com.alvano.mayi.tools.imgcache.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class EmployeeView extends ActionBarActivity {

	/**
	 * Request code that HttpConnectionUtils hands back as the number argument of succeed; the
	 * switch there uses it to pick out the employee reply.
	 */
	private final int GETEMPLOYEE = 4;
	/**
	 * Name of the private preferences file that holds the login token under the TOKEN key.
	 */
	private final String ANT_NAME = "ant";
	private final String TOKEN = "token";

	private TextView name;
	private TextView employee_id;

	private ImageView employee_img;
	private ImageView idcard1;
	private ImageView workcard1;

	/**
	 * Filled by splitting comma-separated strings in succeed. updateView shows only element 0 of
	 * each array, and the full arrays go to the image pager.
	 */
	private String[] work_img_url;
	private String[] id_img_url;

	private SharedPreferences appPrefs = null;
	private List<EmployeeInfoBean> employeeBeans = new ArrayList<EmployeeInfoBean>();
	// 图片缓存器
	private ImageLoader mImageLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.employee_layout);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setNavigationIcon(R.mipmap.ic_menu_back);
		toolbar.setTitle(R.string.server_man);
		toolbar.setTitleTextColor(Color.parseColor("#ffffff"));
		setSupportActionBar(toolbar);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		mImageLoader = new ImageLoader(this);
		appPrefs = getSharedPreferences(ANT_NAME, MODE_PRIVATE);

		name = (TextView) findViewById(R.id.name);
		employee_id = (TextView) findViewById(R.id.employee_id);

		employee_img = (ImageView) findViewById(R.id.employee_img);
		idcard1 = (ImageView) findViewById(R.id.idcard1);
		workcard1 = (ImageView) findViewById(R.id.workcard1);

		// The launching intent must carry extras with an employee_id string, because getExtras()
		// returns null when there are none.
		queryEmployees(getIntent().getExtras().getString("employee_id"));

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		case android.R.id.home:
			// There is no break after finish(), so control falls into default and the superclass
			// result is returned.
			finish();
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * 获取员工个人信息
	 */
	private void queryEmployees(String employee_id) {
		String urlString = "https://api.homeservice.example/employees/" + employee_id;
		HttpConnectionUtils conn = new HttpConnectionUtils(mhandler, GETEMPLOYEE);
		// If no token has ever been saved, the getString default of null is passed to the request.
		conn.get(urlString, appPrefs.getString(TOKEN, null));
	}

	/**
	 * Created when the field is initialised and bound to this activity; HttpHandler calls succeed
	 * once the response has been parsed into a JSONObject.
	 */
	private Handler mhandler = new HttpHandler(this){
		@Override
		protected void succeed(JSONObject jObject, int number) {
			super.succeed(jObject, number);
			switch (number) {
			case GETEMPLOYEE:
				// Cleared first so the list holds exactly one bean, which updateView reads at
				// index 0.
				employeeBeans.clear();
	
				try {
					EmployeeInfoBean employeeBean = new EmployeeInfoBean();
	
					// Any missing or mistyped key throws a JSONException. The catch below then
					// returns early, so the screen keeps its layout defaults.
					employeeBean.setId(jObject.getInt("id"));
					employeeBean.setName(jObject.getString("name"));
					employeeBean.setSex(jObject.getString("sex"));
					employeeBean.setIdcard(jObject.getString("idcard"));
					employeeBean.setImage(jObject.getString("image"));
					employeeBean.setTotalIncome(jObject.getDouble("totalIncome"));
					employeeBean.setJob_code(jObject.getString("job_code"));
					employeeBean.setWork_code(jObject.getString("work_code"));
					employeeBean.setLevel(jObject.getInt("level"));
					employeeBean.setType(jObject.getInt("type"));
					employeeBean.setWork_code_image(jObject
							.getString("work_code_image"));
					employeeBean.setIdcard_image(jObject.getString("idcard_image"));
					employeeBeans.add(employeeBean);
	
					// For example, "a,b" splits into ["a","b"], and a value with no comma gives a
					// one-element array.
					id_img_url = employeeBean.getIdcard_image().split(",");
					work_img_url = employeeBean.getWork_code_image().split(",");
					
	
				} catch (JSONException e) {
					e.printStackTrace();
					// 员工信息不全时不更新页面
					return;
				}
	
				// 更新员工信息页面
				updateView();
				break;
	
			default:
				break;
			}
		}
	};
	

	private void updateView() {
		// Relies on succeed having added the bean and set both URL arrays before this call.
		EmployeeInfoBean employeeBean = employeeBeans.get(0);

		name.setText(employeeBean.getName());
		employee_id.setText(employeeBean.getJob_code());

		mImageLoader.DisplayImage(employeeBean.getImage(), employee_img);
		mImageLoader.DisplayImage(id_img_url[0],idcard1);
		mImageLoader.DisplayImage(work_img_url[0], workcard1);
		
		// The listeners capture the fields rather than copies, so a later response that reassigns
		// the arrays also changes what the pager receives.
		idcard1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(EmployeeView.this, ImagePagerActivity.class);
				
				intent.putExtra("image_urls", id_img_url);
				
				intent.putExtra("image_index", 1);
				
				EmployeeView.this.startActivity(intent);
			}
		});
		
		workcard1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(EmployeeView.this, ImagePagerActivity.class);
				
				intent.putExtra("image_urls", work_img_url);
				
				intent.putExtra("image_index", 1);
				
				EmployeeView.this.startActivity(intent);
			}
		});


	}

}
