/*
 * Lets the user pick a quantity from 0 to 9 for each of three services, using a plus and a minus
 * icon per service, and passes the counts on to PlaceOrderView. Each minus icon shows sign_pre
 * once its count rises above zero and reverts to sign_nor when it falls back to zero. Continuing
 * is refused with a toast while all three counts are zero.
 */
package com.alvano.mayi.view;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alvano.mayi.R;

public class RentalOrderView extends ActionBarActivity implements View.OnClickListener {
	private TextView number1;
	private TextView number2;
	private TextView number3;
	/**
	 * Current counts, kept by onClick between 0 and 9 and sent as num1 to num3.
	 */
	int num1 = 0;
	int num2 = 0;
	int num3 = 0;
	private ImageView sign1;
	private ImageView sign2;
	private ImageView sign3;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rental_order_view);
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.rental_clean);
		toolbar.setTitleTextColor(Color.parseColor("#ffffff"));
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		ImageView plus1=(ImageView) findViewById(R.id.plus1);
		ImageView plus2=(ImageView) findViewById(R.id.plus2);
		ImageView plus3=(ImageView) findViewById(R.id.plus3);
		sign1=(ImageView) findViewById(R.id.sign1);
		sign2=(ImageView) findViewById(R.id.sign2);
		sign3=(ImageView) findViewById(R.id.sign3);
		
		
		plus1.setOnClickListener(this);
		plus2.setOnClickListener(this);
		plus3.setOnClickListener(this);
		sign1.setOnClickListener(this);
		sign2.setOnClickListener(this);
		sign3.setOnClickListener(this);
		
		number1 = (TextView) findViewById(R.id.number1);
		number2 = (TextView) findViewById(R.id.number2);
		number3 = (TextView) findViewById(R.id.number3);
		
		RelativeLayout next_rel = (RelativeLayout)findViewById(R.id.next_rel);
		next_rel.setOnClickListener(this);
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.plus1:
			// Increments only from 8 or below, so the count tops out at 9; for example, at 9 a
			// press changes nothing.
			if(num1<=8) {
				num1++;
				if (num1 < 0) {
					num1--;
				}else{
					number1.setText(String.valueOf(num1));
				}
				// Any count above zero switches the minus icon to its active image.
				if(num1 != 0){
					sign1.setImageResource(R.mipmap.sign_pre);	
				}
			}
			break;
		case R.id.sign1:
			// Decrements, then undoes it if the result went negative, so at 0 the count stays 0
			// and the text is left unchanged; the icon reverts once the count is 0.
			if(--num1 < 0){
				num1++;
			}else{
				number1.setText(String.valueOf(num1));
			}
			if(num1 == 0)
			sign1.setImageResource(R.mipmap.sign_nor);
			break;
		case R.id.plus2:
			if(num2<=8) {
				num2++;
				if (num2 < 0) {
					num2--;
				}else{
					number2.setText(String.valueOf(num2));
				}
				if(num2 != 0){
					sign2.setImageResource(R.mipmap.sign_pre);	
				}
			}
			break;
		case R.id.sign2:
			// Same floor-at-zero rule as for the first service.
			if(--num2 < 0)num2++;
			else number2.setText(String.valueOf(num2));
			if(num2 == 0)
				sign2.setImageResource(R.mipmap.sign_nor);
			break;
		case R.id.plus3:
			if(num3<=8) {
				num3++;
				if (num3 < 0) {
					num3--;
				}else{
					number3.setText(String.valueOf(num3));
				}
				if(num3 != 0){
					sign3.setImageResource(R.mipmap.sign_pre);	
				}
			}
			break;
		case R.id.sign3:
			if(--num3 < 0)num3++;
			else number3.setText(String.valueOf(num3));
			if(num3 == 0)
				sign3.setImageResource(R.mipmap.sign_nor);
			break;
		case R.id.next_rel:
			// At least one count must be non-zero; the break leaves the switch without starting
			// the next screen.
			if(num1 == 0 && num2 == 0 && num3 == 0){
				Toast.makeText(this, "请至少选择一项服务", Toast.LENGTH_LONG).show();
				break;
			}
			Intent intent=new Intent(this,PlaceOrderView.class);
			Bundle b = new Bundle();
			// type true and serve 3 are sent along with the three counts in the extras passed to
			// PlaceOrderView.
			b.putBoolean("type", true);
			b.putInt("serve", 3);
			b.putInt("num1", num1);
			b.putInt("num2", num2);
			b.putInt("num3", num3);
			intent.putExtras(b);
			startActivity(intent);

			break;
		default:
			break;
		}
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
		return super.onOptionsItemSelected(item);
	}

}
