/*
 * Builds a dialog with no window title bar and three NumberPickers fed string labels: seven days
 * from the given date, 24 hours and 60 minutes. Each picker's value is an index into its labels,
 * and for the day picker also into days, which keeps the Calendar behind each label. Confirm reads
 * the three indices, formats the chosen date and time and dismisses; cancel only dismisses.
 */
package com.alvano.mayi.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.alvano.mayi.R;

import java.util.Calendar;

/**
 * 预约时间对话框：从给定的那一天起选一天（共 DAYS 天）、一个小时和一分钟，
 * 确定后把年月日时分（两位补零）交给 PriorityListener。
 */
public class DateDialog extends Dialog {

	private static final int DAYS = 7;
	private static final String[] WEEK = { "周日", "周一", "周二", "周三", "周四", "周五", "周六" };

	private PriorityListener listener;
	private Calendar[] days = new Calendar[DAYS];
	private NumberPicker dayPicker;
	private NumberPicker hourPicker;
	private NumberPicker minutePicker;

	public interface PriorityListener {
		void refreshPriorityUI(String date, String month, String year, String weekDay, String hour,
				String minute);
	}

	/**
	 * @param month 1-12
	 * @param day 第一天的日期，可以超出当月天数（如 32），由 Calendar 进位
	 */
	public DateDialog(Context context, PriorityListener listener, int year, int month, int day,
			int zero, int width, int height, String title, int dayOfWeek, boolean late) {
		super(context);
		this.listener = listener;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.date_dialog);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);

		((TextView) findViewById(R.id.date_title)).setText(title);

		String[] dayLabels = new String[DAYS];
		for (int i = 0; i < DAYS; i++) {
			Calendar c = Calendar.getInstance();
			// clear zeroes the time fields, so days holds dates only, and the lenient Calendar
			// carries an overflowing day: month 1, day 30 and i = 3 give 2 February.
			c.clear();
			c.set(year, month - 1, day + i);
			days[i] = c;
			dayLabels[i] = pad(c.get(Calendar.MONTH) + 1) + "月" + pad(c.get(Calendar.DATE)) + "日 "
					+ WEEK[c.get(Calendar.DAY_OF_WEEK) - 1];
		}
		dayPicker = (NumberPicker) findViewById(R.id.date_day);
		setValues(dayPicker, dayLabels);
		// Without wrapping, scrolling past the seventh day does not return to the first.
		dayPicker.setWrapSelectorWheel(false);

		String[] hours = new String[24];
		for (int i = 0; i < hours.length; i++) {
			hours[i] = pad(i);
		}
		hourPicker = (NumberPicker) findViewById(R.id.date_hour);
		setValues(hourPicker, hours);

		String[] minutes = new String[60];
		for (int i = 0; i < minutes.length; i++) {
			minutes[i] = pad(i);
		}
		minutePicker = (NumberPicker) findViewById(R.id.date_minute);
		setValues(minutePicker, minutes);

		// 默认为现在的时分
		Calendar now = Calendar.getInstance();
		// The day picker stays at index 0, the first day.
		hourPicker.setValue(now.get(Calendar.HOUR_OF_DAY));
		minutePicker.setValue(now.get(Calendar.MINUTE));

		Button confirm = (Button) findViewById(R.id.date_confirm);
		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Calendar c = days[dayPicker.getValue()];
				if (DateDialog.this.listener != null) {
					// Arguments go as day, month, year, weekday with a trailing space, hour and
					// minute, in the listener's parameter order; a null listener just closes the
					// dialog.
					DateDialog.this.listener.refreshPriorityUI(pad(c.get(Calendar.DATE)),
							pad(c.get(Calendar.MONTH) + 1), String.valueOf(c.get(Calendar.YEAR)),
							WEEK[c.get(Calendar.DAY_OF_WEEK) - 1] + " ", pad(hourPicker.getValue()),
							pad(minutePicker.getValue()));
				}
				dismiss();
			}
		});
		Button cancel = (Button) findViewById(R.id.date_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	private static void setValues(NumberPicker picker, String[] values) {
		picker.setMinValue(0);
		// Min 0 and max length - 1 make the value an index into values.
		picker.setMaxValue(values.length - 1);
		picker.setDisplayedValues(values);
		// Blocking descendant focus stops the picker's text field from taking focus and opening
		// the keyboard.
		picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
	}

	private static String pad(int n) {
		// 7 becomes "07"; 10 and above stay unchanged.
		return n < 10 ? "0" + n : String.valueOf(n);
	}
}
