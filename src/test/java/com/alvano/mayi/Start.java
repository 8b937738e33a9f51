/*
 * Walks the app from its splash screen to the main screen, printing each screen's class and texts,
 * then every service the application has loaded. Each round lets the screen settle for 500, prints
 * it, taps the guide's experience button if the guide is showing, and takes the next started
 * screen with App.next(30). Reaching the main screen ends the test; running out of screens before
 * that fails it.
 */
package com.alvano.mayi;

import android.app.Activity;
import android.content.Intent;

import com.alvano.mayi.application.AntApplication;
import com.alvano.mayi.bean.ServicesBean;
import com.alvano.mayi.view.GuideView;
import com.alvano.mayi.view.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app's start (README): from the launcher to the main screen, printing each screen and its texts. */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void run() throws Exception {
		App.backend();
		App.locate(39.9, 116.4);
		Activity a = Robolectric.buildActivity(com.alvano.mayi.view.SplashyView.class, new Intent()).setup().get();
		while (a != null) {
			App.settle(() -> false, 500);
			System.out.println("== " + a.getClass().getName() + "\n" + App.texts(a));
			if (a instanceof MainActivity) {
				for (ServicesBean s : ((AntApplication) a.getApplication()).getServicesBeans())
					System.out.println("service " + s.getCode() + " " + s.getName() + " (status " + s.getStatus() + ")");
				return;
			}
			if (a instanceof GuideView)
				App.click(a, R.id.experience);
			// A null here ends the loop and falls through to the failure below.
			a = App.next(30);
		}
		throw new AssertionError("the app did not reach its main screen");
	}
}
