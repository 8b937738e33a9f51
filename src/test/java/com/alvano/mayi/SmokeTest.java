package com.alvano.mayi;

import static org.junit.Assert.assertTrue;

import com.alvano.mayi.application.AntApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
	@Test
	public void starts() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof AntApplication);
		Robolectric.buildActivity(com.alvano.mayi.view.SplashyView.class).setup();
	}
}
