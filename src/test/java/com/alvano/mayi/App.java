package com.alvano.mayi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import backend.Backend;

/** Test support: the backend replacement, the app from its start, and what a user does on its screens. */
public class App {
	public static Backend backend;

	/** Starts the replacement once and points the app's requests at it. */
	public static Backend backend() throws Exception {
		if (backend == null) {
			backend = new Backend(0);
			backend.start();
			System.setProperty("api.base", "http://127.0.0.1:" + backend.port());
		}
		return backend;
	}

	/** Gives Android's location service a fix, as a device would. */
	public static void locate(double latitude, double longitude) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(latitude);
		l.setLongitude(longitude);
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
	}

	/** Marks the guide as seen, so that a start goes straight to the main screen. */
	public static void seenGuide() {
		RuntimeEnvironment.getApplication().getSharedPreferences("ant", 0).edit().putString("first_enter", "1").apply();
		RuntimeEnvironment.getApplication().getSharedPreferences("version_name", 0).edit().putString("version_name", "1.0").apply();
	}

	/** Runs the launcher with the given intent and follows the screens it starts until one of the class is up. */
	public static <T extends Activity> T start(Intent intent, Class<T> until) throws Exception {
		backend();
		Activity a = Robolectric.buildActivity(com.alvano.mayi.view.SplashyView.class, intent).setup().get();
		while (!until.isInstance(a)) {
			Activity next = next(30);
			if (next == null)
				throw new AssertionError("stuck on " + a.getClass().getSimpleName() + ": " + texts(a));
			a = next;
		}
		settle(() -> false, 300);
		return until.cast(a);
	}

	public static <T extends Activity> T start(Class<T> until) throws Exception {
		return start(new Intent(), until);
	}

	/** Waits up to the given seconds for the app to start an activity, and runs it. */
	public static Activity next(int seconds) {
		long end = System.currentTimeMillis() + seconds * 1000L;
		do {
			idle();
			Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (i != null) {
				try {
					@SuppressWarnings("unchecked")
					Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(i.getComponent().getClassName());
					org.robolectric.android.controller.ActivityController<? extends Activity> ac = Robolectric.buildActivity(c, i).setup();
					// a shown window gets the focus, as on a device
					if (!ac.get().isFinishing())
						ac.windowFocusChanged(true);
					Activity a = ac.get();
					settle(() -> false, 200);
					return a;
				} catch (ClassNotFoundException e) {
					throw new AssertionError(e);
				}
			}
		} while (System.currentTimeMillis() < end);
		return null;
	}

	/** The next activity the app starts, of the given class. */
	public static <T extends Activity> T next(Class<T> c) {
		Activity a = next(10);
		if (!c.isInstance(a))
			throw new AssertionError("expected " + c.getSimpleName() + ", got " + (a == null ? null : a.getClass().getSimpleName()));
		return c.cast(a);
	}

	/** Hands an activity's result back to the one that started it, as Android does when it finishes. */
	public static void result(Activity from, Activity to) {
		Intent started = shadowOf(to).peekNextStartedActivityForResult() != null
				? shadowOf(to).getNextStartedActivityForResult().intent : new Intent();
		shadowOf(to).receiveResult(started, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
		settle(() -> false, 200);
	}

	/** Runs the main looper, with the clock moving, until the condition holds or the real-time limit passes. */
	public static boolean settle(BooleanSupplier until, int millis) {
		long end = System.currentTimeMillis() + millis;
		do {
			idle();
			if (until.getAsBoolean())
				return true;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		} while (System.currentTimeMillis() < end);
		idle();
		return until.getAsBoolean();
	}

	/** Waits up to 10 s until the condition holds. */
	public static void until(BooleanSupplier until) {
		if (!settle(until, 10000))
			throw new AssertionError("the app did not settle");
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	public static void click(View v) {
		v.performClick();
		settle(() -> false, 100);
	}

	public static void click(Activity a, int id) {
		click(a.findViewById(id));
	}

	public static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
		idle();
	}

	/** The latest toast's text, or null. */
	public static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Every text the screen shows, joined by " | ". */
	public static String texts(Activity a) {
		StringBuilder b = new StringBuilder();
		texts(a.getWindow().getDecorView(), b);
		return b.toString();
	}

	private static void texts(View v, StringBuilder b) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			b.append(b.length() > 0 ? " | " : "").append(((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), b);
	}
}
