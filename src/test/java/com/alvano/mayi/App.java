/*
 * Drives the app under Robolectric for the tests. It starts one in-process backend per JVM and
 * points the app at it. It stages the device: its id, its location fix, the places the geocoder
 * reports, and the guide flag. It launches the splash screen and follows each activity the app
 * starts, and it acts as a user would with clicks, typing, drags and dialog answers. After each
 * action it pumps the main looper in settle so that posted work and timers run. Every activity
 * built here goes into running, so end can tear them all down after each test.
 */
package com.alvano.mayi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alvano.mayi.ui.pulltorefresh.PullToRefreshListView;
import com.alvano.mayi.view.MainActivity;
import com.alvano.mayi.view.RegisterView;
import com.baidu.mapapi.SDKInitializer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import backend.Backend;

/** Test support: the backend replacement, the app from its start, and what a user does on its screens. */
public class App {
	/**
	 * Static, so every test class in the JVM shares one backend and its users; tests keep apart by
	 * giving each device its own id.
	 */
	public static Backend backend;
	/** The activities a test ran, so that they end with it. */
	private static final List<ActivityController<? extends Activity>> running = new ArrayList<>();

	/** Starts the replacement once and points the app's requests at it. */
	public static Backend backend() throws Exception {
		// Only the first call starts the server and sets api.base, so the app's requests all go to
		// that one instance on loopback.
		if (backend == null) {
			backend = new Backend(0);
			backend.start();
			System.setProperty("api.base", "http://127.0.0.1:" + backend.port());
		}
		return backend;
	}

	/** The app's own preferences ("ant": token, city, first_enter, …). */
	public static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("ant", 0);
	}

	/** A new device, so its own uuid and its own user on the shared backend. */
	public static void device() {
		// A random ANDROID_ID on every call, so the app sees a device it has not met before.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, UUID.randomUUID().toString());
	}

	/** The device is in the city: a location fix there, where the geocoder finds the city's 人民路1号. */
	public static void at(String city, double latitude, double longitude) {
		locate(latitude, longitude);
		places(place(city, city + "人民路1号", latitude, longitude));
	}

	/** A place as the geocoder reports it. */
	public static Address place(String city, String line, double latitude, double longitude) {
		Address a = new Address(Locale.CHINA);
		a.setLocality(city);
		a.setAddressLine(0, line);
		a.setLatitude(latitude);
		a.setLongitude(longitude);
		return a;
	}

	/** What the device's geocoder finds from now on (one list serves reverse geocode, POI search and the fix's city). */
	public static void places(Address... found) {
		// Passing no places gives an empty list, so every geocoder query then finds nothing.
		shadowOf(SDKInitializer.getGeocoder()).setFromLocation(Arrays.asList(found));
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
		prefs().edit().putString("first_enter", "1").apply();
		// The version name goes to its own preferences file, separate from "ant".
		RuntimeEnvironment.getApplication().getSharedPreferences("version_name", 0).edit().putString("version_name", "1.0").apply();
	}

	/** Runs the launcher with the given intent and follows the screens it starts until one of the class is up. */
	public static <T extends Activity> T start(Intent intent, Class<T> until) throws Exception {
		// Makes sure the backend is up and api.base is set before the splash screen makes its
		// first request.
		backend();
		ActivityController<? extends Activity> splash = Robolectric.buildActivity(com.alvano.mayi.view.SplashyView.class, intent).setup();
		running.add(splash);
		Activity a = splash.get();
		// Each step waits up to 30 s for the app to start another activity; a screen that starts
		// none fails with all the text it shows, to tell where the flow stopped.
		while (!until.isInstance(a)) {
			Activity next = next(30);
			if (next == null)
				throw new AssertionError("stuck on " + a.getClass().getSimpleName() + ": " + texts(a));
			a = next;
		}
		// Gives the target screen 300 ms of real time for its first requests and timers.
		settle(() -> false, 300);
		return until.cast(a);
	}

	public static <T extends Activity> T start(Class<T> until) throws Exception {
		return start(new Intent(), until);
	}

	/**
	 * Ends the activities the test ran, as Android ends an app's screens: the life page's banner
	 * timer stops with them and does not page a detached banner in the tests that follow.
	 */
	public static void end() {
		for (ActivityController<? extends Activity> c : running) {
			// Destroying an activity that has already been destroyed throws, and that is ignored
			// so that the remaining activities still end.
			try {
				c.pause().stop().destroy();
			} catch (RuntimeException alreadyEnded) {
			}
		}
		running.clear();
	}

	/** Waits up to the given seconds for the app to start an activity, and runs it. */
	public static Activity next(int seconds) {
		// The deadline is real time; each pass also moves the looper clock 100 ms, so the app's
		// delayed posts fire while the test polls.
		long end = System.currentTimeMillis() + seconds * 1000L;
		do {
			idle();
			Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (i != null) {
				try {
					@SuppressWarnings("unchecked")
					Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(i.getComponent().getClassName());
					ActivityController<? extends Activity> ac = Robolectric.buildActivity(c, i).setup();
					running.add(ac);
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
		// Uses the intent that `to` started for a result, so the result pairs with that request;
		// with none pending, a blank intent is used.
		Intent started = shadowOf(to).peekNextStartedActivityForResult() != null
				? shadowOf(to).getNextStartedActivityForResult().intent : new Intent();
		shadowOf(to).receiveResult(started, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
		settle(() -> false, 200);
	}

	/** Runs the main looper, with the clock moving, until the condition holds or the real-time limit passes. */
	public static boolean settle(BooleanSupplier until, int millis) {
		// With a condition that is never true, this simply pumps the looper for the given real
		// time. Sleeping 20 ms between passes leaves room for background threads, such as backend
		// replies, to post their work. One last idle after the deadline lets work that arrived
		// late be seen.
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
		// Runs everything due on the main looper and moves its clock 100 ms forward.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	public static void click(View v) {
		v.performClick();
		settle(() -> false, 100);
	}

	public static void click(Activity a, int id) {
		click(a.findViewById(id));
	}

	/** Types into a field as a user does: tapping it first. */
	public static void type(Activity a, int id, String text) {
		focus(a, id);
		((EditText) a.findViewById(id)).setText(text);
		idle();
	}

	public static void focus(Activity a, int id) {
		a.findViewById(id).requestFocus();
		// The shadow keeps its own current focus, which is set to match the real request.
		shadowOf(a).setCurrentFocus(a.findViewById(id));
	}

	/** The toolbar's confirm. */
	public static void confirm(Activity a) {
		shadowOf(a).clickMenuItem(R.id.confirm);
		settle(() -> false, 100);
	}

	public static void tap(ListView l, int row) {
		// Child views are indexed from the first visible row. For example, row 5 with the list
		// scrolled to first visible row 3 is child 2.
		l.performItemClick(l.getChildAt(row - l.getFirstVisiblePosition()), row, l.getItemIdAtPosition(row));
		settle(() -> false, 100);
	}

	/** A finger drags the view by dy pixels (down > 0) and lets go. */
	public static void pull(View v, int dy) {
		long t = SystemClock.uptimeMillis();
		// A downward drag starts 10 px from the top and an upward one 10 px from the bottom. For
		// example, dy = 200 on a view 800 px high goes from y = 10 to 110, then 210.
		float x = v.getWidth() / 2f, y = dy > 0 ? 10 : v.getHeight() - 10;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, y + dy / 2f, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x, y + dy, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x, y + dy, 0));
		idle();
	}

	/** Presses a button of the dialog on show and gives its message. */
	public static String answer(int which) {
		Dialog d = ShadowDialog.getLatestDialog();
		if (!d.isShowing())
			throw new AssertionError("no dialog on show");
		// The message is read before the press, because pressing an AlertDialog's button dismisses
		// it.
		String message = text(d.getWindow().getDecorView(), android.R.id.message);
		if (d instanceof android.app.AlertDialog)
			click(((android.app.AlertDialog) d).getButton(which));
		else
			click(((android.support.v7.app.AlertDialog) d).getButton(which));
		return message;
	}

	public static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	public static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Signs in on the sign-in screen with a new phone and the SMS code the server sent it; gives the phone. */
	public static String signIn(RegisterView r) {
		// Gives 11 digits: "138" plus the last eight digits of the nano clock, zero-padded, so
		// each run uses a new number.
		String phone = "138" + String.format("%08d", System.nanoTime() % 100000000);
		type(r, R.id.tel, phone);
		click(r, R.id.getcode);
		// Waits for the backend to have issued a code for this phone before typing it.
		until(() -> backend.randcode(phone) != null);
		type(r, R.id.pass, backend.randcode(phone));
		// the code reaches the screen a moment after the server keeps it
		until(() -> {
			ShadowToast.reset();
			click(r, R.id.yz);
			return !"请先获取验证码".equals(toast());
		});
		// The sign-in screen finishes only after the server accepts the code.
		until(r::isFinishing);
		return phone;
	}

	/** Signs in from the order tab's prompt; gives the tab's list once it shows orders. */
	public static ListView signedInList(MainActivity m) {
		click(m, R.id.id_indicator_three);
		click(m, R.id.login_button);
		signIn(next(RegisterView.class));
		PullToRefreshListView p = (PullToRefreshListView) m.findViewById(R.id.pull_refresh_list);
		ListView l = p.getRefreshableView();
		// The list counts only once it is visible and has rows, which means the orders have been
		// loaded after sign-in.
		until(() -> p.getVisibility() == View.VISIBLE && l.getChildCount() > 0);
		return l;
	}

	/** A request to a backend route with the device's token, as the app sends it; an answer with an errcode fails. */
	public static JSONObject call(String method, String path, String body) throws Exception {
		return call(method, path, prefs().getString("token", null), body);
	}

	/** The same with the given token (null: none); a body is JSON or null. */
	public static JSONObject call(String method, String path, String token, String body) throws Exception {
		// Goes straight to the backend over loopback, outside the app, carrying the token in the
		// same X-XSRF-TOKEN header.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + backend().port() + path).openConnection();
		c.setRequestMethod(method);
		if (token != null)
			c.setRequestProperty("X-XSRF-TOKEN", token);
		if (body != null) {
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.getBytes("UTF-8"));
			}
		}
		try (Scanner s = new Scanner(c.getInputStream(), "UTF-8")) {
			// The \A delimiter matches only at the start of input, so next() returns the whole
			// body; an empty body makes next() throw.
			JSONObject r = new JSONObject(s.useDelimiter("\\A").next());
			if (r.has("errcode"))
				throw new AssertionError(method + " " + path + ": " + r);
			return r;
		}
	}

	/** A waiting order of the device's user, placed with its token as the booking screens place it; its id. */
	public static int order(String code, String items) throws Exception {
		return call("POST", "/app/orders", "{service_code:'" + code + "',reserve_time:'20300102093000',address:'西湖区文三路1号',items:[" + items + "]}").getInt("id");
	}

	/** The back office's dispatch (to staff 1), arrival, work and done: the order waits for the user's confirmation. */
	public static int done(int id) throws Exception {
		backend.dispatch(id, 1);
		// Moves the order through statuses 3, 4 and 5 in order, after the dispatch.
		for (int s = 3; s <= 5; s++)
			backend.advance(id, s);
		return id;
	}

	/** Done and confirmed, as the app confirms it: the order waits for payment. */
	public static int confirmed(int id) throws Exception {
		// Confirms as the user would, with status 5 on the process route and the device's token.
		call("PUT", "/app/orders/" + done(id) + "/process", "{status:5}");
		return id;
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
		// Skips hidden subtrees, both invisible and gone, so only text a user could see is
		// collected.
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			b.append(b.length() > 0 ? " | " : "").append(((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), b);
	}
}
