package com.alvano.mayi.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

import com.alvano.mayi.R;

/**
 * 显示给定布局的对话框。布局里 id 为 close 的控件被点击时交给 Dialogcallback；
 * 没有设置回调时直接关闭对话框。
 */
public class MyDialog extends Dialog {

	private Dialogcallback dialogcallback;

	public interface Dialogcallback {
		void onClick(View v);
	}

	public MyDialog(Context context, int layout) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(layout);
		View close = findViewById(R.id.close);
		if (close != null) {
			close.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (dialogcallback != null) {
						dialogcallback.onClick(v);
					} else {
						dismiss();
					}
				}
			});
		}
	}

	public void setDialogCallback(Dialogcallback dialogcallback) {
		this.dialogcallback = dialogcallback;
	}

	// 点返回键或对话框外面都可以关闭
	public void setCancelable() {
		setCancelable(true);
		setCanceledOnTouchOutside(true);
	}
}
