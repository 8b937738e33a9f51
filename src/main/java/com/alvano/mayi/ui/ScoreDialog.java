package com.alvano.mayi.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvano.mayi.R;

/**
 * 评价对话框：三个评价选项 check1-check3、提交区 linearLayout3 和"评价后分享"勾选框，
 * 点击和勾选都交给 ScoreDialogListener。
 */
public class ScoreDialog extends Dialog {

	private ScoreDialogListener listener;

	public interface ScoreDialogListener {
		void onClick(View view, TextView tvQuestion, ImageView check1, ImageView check2,
				ImageView check3);

		void onCheckedChanged(CompoundButton buttonView, boolean isChecked);
	}

	public ScoreDialog(Context context, int theme, ScoreDialogListener listener) {
		super(context, theme);
		this.listener = listener;
		setContentView(R.layout.score_dialog);
		final TextView question = (TextView) findViewById(R.id.score_question);
		final ImageView check1 = (ImageView) findViewById(R.id.check1);
		final ImageView check2 = (ImageView) findViewById(R.id.check2);
		final ImageView check3 = (ImageView) findViewById(R.id.check3);
		View.OnClickListener click = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ScoreDialog.this.listener.onClick(v, question, check1, check2, check3);
			}
		};
		check1.setOnClickListener(click);
		check2.setOnClickListener(click);
		check3.setOnClickListener(click);
		findViewById(R.id.linearLayout3).setOnClickListener(click);
		CheckBox share = (CheckBox) findViewById(R.id.score_share);
		share.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				ScoreDialog.this.listener.onCheckedChanged(buttonView, isChecked);
			}
		});
	}
}
