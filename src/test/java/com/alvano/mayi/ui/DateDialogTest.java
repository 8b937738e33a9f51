package com.alvano.mayi.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.widget.NumberPicker;

import com.alvano.mayi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** DateDialog's parts: the first day rolls over the month's and year's end, and every part is zero-padded. */
@RunWith(RobolectricTestRunner.class)
public class DateDialogTest {
	@Test
	public void rolledAndPadded() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		StringBuilder got = new StringBuilder();
		DateDialog d = new DateDialog(a, (date, month, year, weekDay, hour, minute) -> got.append(year + month + date + weekDay + hour + minute),
				2024, 12, 32, 0, 480, 800, "选择预约时间", 1, false);
		d.show();
		((NumberPicker) d.findViewById(R.id.date_hour)).setValue(7);
		((NumberPicker) d.findViewById(R.id.date_minute)).setValue(5);
		d.findViewById(R.id.date_confirm).performClick();
		assertEquals("20250101周三 0705", got.toString());
		assertFalse(d.isShowing());
	}
}
