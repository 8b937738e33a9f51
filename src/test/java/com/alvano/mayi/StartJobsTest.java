/*
 * Checks start-up and the main screen under Robolectric: locating the device and loading its
 * city's services, starting without a network, the first-run guide, the tabs and Back, recreation,
 * the update-check spinner, switching and picking cities, and opening an order from a start
 * intent. Most tests fix the device's place with App.at, mark the guide seen, start a screen, then
 * assert on views, saved preferences and the supports the application has loaded. Asynchronous
 * work is awaited with App.until or App.idle, and end() calls App.end after each test. The
 * city-list helpers pause and resume the main screen by hand around the city screen, as Android
 * would, and deliver its result with App.result.
 */
package com.alvano.mayi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alvano.mayi.application.AntApplication;
import com.alvano.mayi.bean.SupportsBean;
import com.alvano.mayi.view.CityView;
import com.alvano.mayi.view.GuideView;
import com.alvano.mayi.view.JiadianOrderView;
import com.alvano.mayi.view.MainActivity;
import com.alvano.mayi.view.OrderInfoView;
import com.alvano.mayi.view.SplashyView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.util.HashSet;
import java.util.Set;

/** Jobs 1–7: start-up, guide, main screen, update check, city switch, city list, order from a push. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

	private static AntApplication app() {
		// The test application is the app's AntApplication, cast to reach the supports it has
		// loaded.
		return (AntApplication) RuntimeEnvironment.getApplication();
	}

	private static CharSequence subtitle(Activity a) {
		// The toolbar's subtitle shows the current city's short name.
		return ((Toolbar) a.findViewById(R.id.toolbar)).getSubtitle();
	}

	private static boolean shows(Activity a, String text) {
		// App.texts gives the screen's text as one string, so any substring anywhere on screen
		// counts.
		return App.texts(a).contains(text);
	}

	@After
	public void end() {
		App.end();
	}

	// job 1: the splash locates the device, saves its city and loads that city's services
	@Test
	public void startUpLoadsTheLocatedCity() throws Exception {
		App.seenGuide();
		App.at("上海市", 31.23, 121.47);
		MainActivity main = App.start(MainActivity.class);
		// The city is saved without the trailing character of the located name, e.g. 上海市 is saved
		// as 上海.
		assertEquals("上海", App.prefs().getString("city", null));
		assertEquals("上海", String.valueOf(subtitle(main)));
		// The first current support's code 021 shows the loaded services are that city's.
		assertEquals("021", app().getCurrentSupportsBeans().get(0).getCode());
		assertNotNull(App.prefs().getString("token", null));
		assertEquals(View.VISIBLE, main.findViewById(R.id.win_lin).getVisibility());
		// 上海's air-conditioner cleaning is full: its slot is disabled
		assertFalse(main.findViewById(R.id.service2).isEnabled());
	}

	// job 1: no network
	@Test
	public void startUpWithoutNetworkSaysSoAndCloses() throws Exception {
		App.backend();
		String base = System.getProperty("api.base");
		// Port 0 takes a free local port with a backlog of 1, and the API base is pointed at it so
		// no request reaches the backend.
		try (ServerSocket offline = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			System.setProperty("api.base", "http://127.0.0.1:" + offline.getLocalPort());
			ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
			// A null active network makes the app see no connection.
			shadowOf(cm).setActiveNetworkInfo(null);
			Activity splash = Robolectric.buildActivity(SplashyView.class).setup().get();
			assertTrue(ShadowToast.showedToast("无网络连接，请检查网络设置"));
			assertTrue(splash.isFinishing());
			// the splash's threads still send a request; without a network it fails
			offline.setSoTimeout(5000);
			try {
				offline.accept().close();
			} catch (SocketTimeoutException none) {
			}
		} finally {
			// The property is shared by later tests, so it is restored even when an assertion
			// fails.
			System.setProperty("api.base", base);
		}
	}

	// job 2: the first run shows the guide, its button opens the main screen; the second start skips it
	@Test
	public void guideOnFirstRunOnly() throws Exception {
		App.at("杭州市", 30.27, 120.15);
		GuideView guide = App.start(GuideView.class);
		App.click(guide, R.id.experience);
		assertTrue(guide.isFinishing());
		App.next(MainActivity.class);
		// Leaving the guide saves first_enter as 1, which a later splash start reads.
		assertEquals("1", App.prefs().getString("first_enter", null));

		// With first_enter saved, the splash must go straight to the main screen; App.next(30)
		// gives the next started screen.
		Robolectric.buildActivity(SplashyView.class).setup();
		Activity second = App.next(30);
		assertTrue("second start opened " + second, second instanceof MainActivity);
	}

	// job 3: a located city without services, the tabs and their menus, Back asks before leaving
	@Test
	public void mainScreenTabsMenusNoServiceAndBack() throws Exception {
		App.seenGuide();
		App.at("北京市", 39.9, 116.4);
		MainActivity main = App.start(MainActivity.class);
		// A city without services gets a toast naming it, and win_lin hides while not_open shows.
		assertEquals("当前城市：北京\n该城市尚未开通服务，敬请期待", App.toast());
		assertEquals(View.GONE, main.findViewById(R.id.win_lin).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.not_open).getVisibility());

		assertTrue(shows(main, "微信"));
		App.click(main, R.id.id_indicator_three);
		assertTrue(App.texts(main), shows(main, "历史订单"));
		App.click(main, R.id.id_indicator_four);
		assertTrue(shows(main, "关于我们"));
		assertFalse(shows(main, "历史订单"));

		// Back goes straight to onKeyDown; the negative answer keeps the screen open, the positive
		// one finishes it.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("主人，确定要离开吗？", App.answer(AlertDialog.BUTTON_NEGATIVE));
		assertFalse(main.isFinishing());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		App.answer(AlertDialog.BUTTON_POSITIVE);
		assertTrue(main.isFinishing());
	}

	// job 3: a main screen recreated (e.g. rotated) still shows the city's services; the old life
	// banner's timer thread ends with its page
	@Test
	public void recreatedMainScreenKeepsServices() throws Exception {
		App.seenGuide();
		App.at("杭州市", 30.27, 120.15);
		MainActivity main = App.start(MainActivity.class);
		// Live Timer threads are snapshotted before recreation, so the old page's timer can be
		// told apart.
		Set<Thread> timers = timers();
		main.recreate();
		App.idle();
		// MainActivity.instance points at the newest instance once recreation has run.
		MainActivity again = MainActivity.instance;
		assertNotSame(main, again);
		assertEquals(View.VISIBLE, again.findViewById(R.id.win_lin).getVisibility());
		assertEquals(View.GONE, again.findViewById(R.id.not_open).getVisibility());
		// The snapshot no longer being all alive shows at least one old timer thread has ended.
		App.until(() -> !timers().containsAll(timers));
	}

	private static Set<Thread> timers() {
		Set<Thread> timers = new HashSet<>();
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().startsWith("Timer-") && t.isAlive())
				timers.add(t);
		return timers;
	}

	// job 4: the spinner shown while the update check runs goes once it completes
	@Test
	public void updateCheckSpinnerGoes() throws Exception {
		App.seenGuide();
		App.at("杭州市", 30.27, 120.15);
		MainActivity main = App.start(MainActivity.class);
		ProgressDialog spinner = null;
		// getShownDialogs keeps dialogs after they close, so the spinner is found even once
		// dismissed; the last ProgressDialog wins.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof ProgressDialog)
				spinner = (ProgressDialog) d;
		assertNotNull("no spinner was shown", spinner);
		assertFalse(spinner.isShowing());
	}

	// job 5: a fix in another supported city offers to switch; 确定 reloads that city's services
	@Test
	public void locatedInAnotherCityOffersTheSwitch() throws Exception {
		App.seenGuide();
		App.backend();
		App.at("杭州市", 30.27, 120.15);
		Robolectric.buildActivity(SplashyView.class).setup();
		// The splash must have saved the first city before the device is moved.
		App.until(() -> "杭州".equals(App.prefs().getString("city", null)));
		App.at("上海市", 31.23, 121.47); // the device has moved on when the main screen locates it
		MainActivity main = App.next(MainActivity.class);
		App.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// Before the switch the first city's service2 is open; switching to a city where that slot
		// is full disables it.
		assertTrue(main.findViewById(R.id.service2).isEnabled());
		assertEquals("主人，是否切换到您的当前城市：上海", App.answer(AlertDialog.BUTTON_POSITIVE));
		App.until(() -> !main.findViewById(R.id.service2).isEnabled());
		// The latest dialog is the loading spinner shown while the new city's services load; it
		// must close afterwards.
		Dialog loading = ShadowDialog.getLatestDialog();
		assertEquals("加载中，请等待…", String.valueOf(shadowOf((ProgressDialog) loading).getMessage()));
		App.until(() -> !loading.isShowing());
		assertEquals("上海", String.valueOf(subtitle(main)));
		assertEquals("021", app().getCurrentSupportsBeans().get(0).getCode());
	}

	/** Opens the city list from the toolbar's city; Android pauses the main screen under it. */
	private static ListView cityList(MainActivity main, View city) {
		App.click(city);
		// The main screen is paused by hand, as Android would do under the new screen, so resume
		// works later.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
		CityView cities = App.next(CityView.class);
		ListView list = (ListView) cities.findViewById(R.id.listView);
		// Four list items: the test reads the three cities from position 1 on.
		App.until(() -> list.getCount() == 4);
		return list;
	}

	/** Picks a city; its result goes back to the main screen, which then resumes. */
	private static void pick(ListView list, String name, MainActivity main) {
		shadowOf(list).clickFirstItemContainingText(name);
		// App.result hands the city list's result back to the main screen, which is then resumed
		// and the looper idled.
		App.result((Activity) list.getContext(), main);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
		App.idle();
	}

	// job 6: the city list, sorted by pinyin with its letter bar; the picked city becomes current
	@Test
	public void pickedCityBecomesCurrent() throws Exception {
		App.seenGuide();
		App.at("南京市", 32.06, 118.8);
		MainActivity main = App.start(MainActivity.class);
		// The city name is the toolbar's third child view.
		TextView city = (TextView) ((Toolbar) main.findViewById(R.id.toolbar)).getChildAt(2);
		assertEquals("南京", city.getText().toString());
		ListView list = cityList(main, city);
		StringBuilder order = new StringBuilder();
		for (int i = 1; i < list.getCount(); i++)
			order.append(((SupportsBean) list.getItemAtPosition(i)).getName()).append(' ');
		assertEquals("杭州 南京 上海 ", order.toString());
		View bar = ((Activity) list.getContext()).findViewById(R.id.sidrbar);
		long t = SystemClock.uptimeMillis();
		// The touch lands in the middle of slot 18 of a 27-slot bar, e.g. a 540-pixel bar gives y
		// = 540 × 18.5 / 27 = 370, and must select position 3.
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, bar.getHeight() * 18.5f / 27, 0)); // "S"
		App.idle();
		assertEquals(3, list.getSelectedItemPosition());

		pick(list, "杭州", main);
		App.until(() -> main.findViewById(R.id.win_lin).getVisibility() == View.VISIBLE);
		assertEquals("杭州", String.valueOf(subtitle(main)));
		App.click(main, R.id.id_indicator_four);
		// The Me tab's phone number follows the current city.
		assertEquals("0571-8800-6001", App.text(main, R.id.phone_number));
		App.click(main, R.id.id_indicator_one);
		assertEquals("杭州", String.valueOf(subtitle(main)));
		// a booking screen loads the picked city's items
		App.click(main, R.id.service2);
		JiadianOrderView booking = App.next(JiadianOrderView.class);
		App.until(() -> shows(booking, "挂机"));
		assertTrue(shows(booking, "￥60"));
		booking.finish();

		// a second pick reaches the Me tab that the first one built
		pick(cityList(main, city), "上海", main);
		assertEquals("021-6600-6002", App.text(main, R.id.phone_number));
		App.until(() -> !main.findViewById(R.id.service2).isEnabled());
		// back in 杭州 the air-conditioner slot, full in 上海, is open again, without its badge
		pick(cityList(main, city), "杭州", main);
		App.until(() -> main.findViewById(R.id.service2).isEnabled());
		// A null background on type2 means the full badge is gone.
		assertNull(main.findViewById(R.id.type2).getBackground());
	}

	// job 7: a start carrying order_id ends on that order's details
	@Test
	public void orderFromPushOpensItsDetails() throws Exception {
		App.seenGuide();
		App.at("杭州市", 30.27, 120.15);
		// A separate user is created to get an xsrf token, and with it an order is placed straight
		// on the server.
		String token = App.call("POST", "/app/users", null, "{}").getString("xsrf-token");
		JSONObject placed = App.call("POST", "/app/orders?user_id=push-test-user", token,
				"{\"service_code\":\"01\",\"address\":\"杭州西湖区推送路7号\",\"reserve_time\":\"20300102100000\",\"items\":[{\"item_id\":101,\"unit_number\":1}]}");

		// The start intent carries order_id as an int, which must lead to that order's details
		// screen.
		App.start(new Intent().putExtra("order_id", placed.getInt("id")), MainActivity.class);
		OrderInfoView info = App.next(OrderInfoView.class);
		App.until(() -> shows(info, placed.optString("order_code")));
		assertTrue(shows(info, "杭州西湖区推送路7号"));
		assertTrue(shows(info, "家庭保洁"));
	}
}
