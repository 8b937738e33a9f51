/*
 * Robolectric tests for the home grid, a service's page, booking addresses and cars. Each test
 * starts MainActivity on a device of its own, clicks through the screens with the App helper, and
 * checks both what the screens show and what the test backend stored for SplashyView.uuid. A click
 * that opens a screen is followed by App.next for the class it should open. A screen that hands a
 * value back is first awaited with until(isFinishing), then passed to App.result with the screen
 * that opened it. The rows, row and swipe helpers read and drive the list of any screen with an
 * R.id.listView.
 */
package com.alvano.mayi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvano.mayi.view.AddCarView;
import com.alvano.mayi.view.BrandView;
import com.alvano.mayi.view.CarInfoView;
import com.alvano.mayi.view.ChannelView;
import com.alvano.mayi.view.CommonAddressView;
import com.alvano.mayi.view.IndexWebView;
import com.alvano.mayi.view.MainActivity;
import com.alvano.mayi.view.MapView;
import com.alvano.mayi.view.MiteOrderView;
import com.alvano.mayi.view.NewHomeView;
import com.alvano.mayi.view.PlaceOrderView;
import com.alvano.mayi.view.SplashyView;
import com.alvano.mayi.view.VehicleCleaningView;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.SupportMapFragment;
import com.baidu.mapapi.model.LatLng;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 8, 9, 18, 19 and 20: the home grid, a service's page, addresses and cars. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	/** Starts the app on a device of its own (so a user of its own on the server), located in the city if one is given. */
	private static MainActivity start(String city, double lat, double lon) throws Exception {
		// The device comes first, so the location, the guide flag and the started MainActivity all
		// belong to one fresh user, whose id the tests later read from SplashyView.uuid.
		App.device();
		// With a null city no location is set and lat and lon go unused, which is why callers pass
		// 0, 0. Otherwise the city gets the 市 suffix: "杭州" becomes "杭州市".
		if (city != null)
			App.at(city + "市", lat, lon);
		// Marked before start, since start launches MainActivity directly and skips the splash
		// path.
		App.seenGuide();
		return App.start(MainActivity.class);
	}

	/** Job 8: in 上海 each service opens its booking screen; 02 (full) and 04 (waiting) are disabled. */
	@After
	public void end() {
		// Runs after every test so the next test's start begins from a fresh App state.
		App.end();
	}

	@Test
	public void homeGrid() throws Exception {
		MainActivity main = start("上海", 31.23, 121.47);
		// Services 2 and 4 must be disabled, and their badges are checked by resource id through
		// badge.
		assertFalse(main.findViewById(R.id.service2).isEnabled());
		assertFalse(main.findViewById(R.id.service4).isEnabled());
		assertEquals(R.mipmap.full, badge(main, R.id.type2));
		assertEquals(R.mipmap.hot, badge(main, R.id.type3));
		assertEquals(R.mipmap.waiting, badge(main, R.id.type4));
		// open and screens are parallel arrays: index i pairs a grid cell with the activity class
		// its click must start. For example, service5 is paired with VehicleCleaningView. Both
		// arrays must keep the same length and order.
		int[] open = { R.id.service1, R.id.service3, R.id.service5, R.id.service6, R.id.service7 };
		Class<?>[] screens = { PlaceOrderView.class, NewHomeView.class, VehicleCleaningView.class, MiteOrderView.class, ChannelView.class };
		for (int i = 0; i < open.length; i++) {
			assertTrue(main.findViewById(open[i]).isEnabled());
			// MainActivity stays open between clicks, so each App.next sees only the screen
			// started by this click.
			App.click(main, open[i]);
			Activity a = App.next(Activity.class);
			assertEquals(screens[i], a.getClass());
		}
	}

	/** Job 9: a booking screen's banner opens the service's page under its name. */
	@Test
	public void servicePage() throws Exception {
		// No city is needed, since the banner's page does not depend on the location.
		MainActivity main = start(null, 0, 0);
		App.click(main, R.id.service1);
		PlaceOrderView order = App.next(PlaceOrderView.class);
		App.click(order, R.id.top_rel);
		IndexWebView web = App.next(IndexWebView.class);
		assertEquals("家庭保洁", ((Toolbar) web.findViewById(R.id.toolbar)).getTitle());
		String url = shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl();
		// Only the path's end is checked, because the start of the URL carries the backend's host
		// and port.
		assertTrue(url, url.endsWith("/pages/service-01.html"));
	}

	/** Job 18: the place under the map's centre after a drag, with a typed detail, becomes the booking's address, saved on the server as default. */
	@Test
	public void mapAddress() throws Exception {
		MainActivity main = start("杭州", 30.27, 120.15);
		App.click(main, R.id.service1);
		PlaceOrderView order = App.next(PlaceOrderView.class);
		App.click(order, R.id.address_rel);
		MapView map = App.next(MapView.class);
		// Waits for the lookup of the start location before touching the nearby list.
		App.until(() -> App.text(map, R.id.address).equals("杭州市人民路1号"));
		// a place of the nearby list is picked first, then the map is dragged to another point
		App.tap((ListView) map.findViewById(R.id.nearby), 0);
		// The backend is given the next place to answer before the drag, so the lookup the drag
		// causes returns it.
		App.places(App.place("杭州市", "杭州市文三路2号", 30.28, 120.13));
		SupportMapFragment fragment = (SupportMapFragment) map.getSupportFragmentManager().findFragmentByTag("map_fragment");
		// The map centre is moved first, and the ACTION_UP then ends the gesture. The address
		// field must then follow the new centre, not the place picked from the list.
		fragment.getBaiduMap().setMapStatus(MapStatusUpdateFactory.newLatLng(new LatLng(30.28, 120.13)));
		long t = SystemClock.uptimeMillis();
		fragment.getView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 10, 0));
		App.until(() -> App.text(map, R.id.address).equals("杭州市文三路2号"));
		// Focusing the address and confirming with an empty detail must be refused with the detail
		// prompt.
		App.focus(map, R.id.address);
		App.confirm(map);
		assertEquals("请完善详细地址", App.toast());
		App.type(map, R.id.home, "3幢502");
		App.confirm(map);
		App.until(map::isFinishing);
		App.result(map, order);
		// The booking shows the address and the detail joined with no separator.
		assertEquals("杭州市文三路2号3幢502", App.text(order, R.id.address_left));
		JSONObject saved = App.backend.defaultAddress(SplashyView.uuid);
		assertEquals("杭州市文三路2号", saved.getString("address"));
		assertEquals("3幢502", saved.getString("address_detail"));
		// The position is stored longitude first: lon 120.13 and lat 30.28 give "120.13,30.28".
		assertEquals("120.13,30.28", saved.getString("position"));
	}

	/** Job 18's checks where no place is known: a typed address needs a detail of under 100 characters, and comes back as the booking's address. */
	@Test
	public void mapChecks() throws Exception {
		MainActivity main = start(null, 0, 0);
		App.click(main, R.id.service1);
		PlaceOrderView order = App.next(PlaceOrderView.class);
		App.click(order, R.id.address_rel);
		MapView map = App.next(MapView.class);
		App.focus(map, R.id.address);
		App.confirm(map);
		assertEquals("请输入您的地址", App.toast());
		App.type(map, R.id.address, "文三路90号");
		App.confirm(map);
		assertEquals("请完善详细地址", App.toast());
		// A char[100] is all NULs, and replace turns it into 100 copies of 室. That length is
		// refused, while the 99 built below is accepted, so a detail must be shorter than 100.
		App.type(map, R.id.home, new String(new char[100]).replace('\0', '室'));
		App.confirm(map);
		assertEquals("详细地址长度小于100", App.toast());
		String detail = new String(new char[99]).replace('\0', '室');
		App.type(map, R.id.home, detail);
		App.confirm(map);
		App.until(map::isFinishing);
		App.result(map, order);
		assertEquals("文三路90号" + detail, App.text(order, R.id.address_left));
		// With no place known, the typed address is still saved on the server as the default.
		assertEquals("文三路90号", App.backend.defaultAddress(SplashyView.uuid).getString("address"));
	}

	/** Job 19: from the Me tab, addresses are added on the map (a tap picks none) and one made default; a booking then deletes one and picks the other. */
	@Test
	public void savedAddresses() throws Exception {
		MainActivity main = start("杭州", 30.27, 120.15);
		// id_indicator_four is the Me tab, whose address item opens the same CommonAddressView
		// that bookings use.
		App.click(main, R.id.id_indicator_four);
		App.click(main, R.id.address);
		CommonAddressView book = App.next(CommonAddressView.class);
		for (String detail : new String[] { "1幢101", "2幢202" }) {
			App.click(book, R.id.address_btn);
			MapView map = App.next(MapView.class);
			// Only waits for the located address to be filled in. Its value is checked through the
			// rows below.
			App.until(() -> App.text(map, R.id.address).length() > 0);
			App.type(map, R.id.home, detail);
			App.confirm(map);
			App.until(map::isFinishing);
			App.result(map, book);
		}
		// Each row gives its item_text, then its default_text. The later address shows 默认地址, so
		// the address added last became the default.
		assertEquals("杭州市人民路1号1幢101 | 设为默认 | 杭州市人民路1号2幢202 | 默认地址", rows(book));
		// Opened from the Me tab, tapping a row must not pick it and close the book.
		App.tap((ListView) book.findViewById(R.id.listView), 0);
		assertFalse(book.isFinishing());
		App.click(row(book, 0).findViewById(R.id.default_text));
		App.until(() -> rows(book).startsWith("杭州市人民路1号1幢101 | 默认地址"));
		assertEquals("1幢101", App.backend.defaultAddress(SplashyView.uuid).getString("address_detail"));
		// The book is closed so the next clicks go to MainActivity's home tab.
		book.finish();

		App.click(main, R.id.id_indicator_one);
		App.click(main, R.id.service1);
		PlaceOrderView order = App.next(PlaceOrderView.class);
		// A new booking starts with the current default address already filled in.
		assertEquals("杭州市人民路1号1幢101", App.text(order, R.id.address_left));
		App.click(order, R.id.address_rel);
		CommonAddressView pick = App.next(CommonAddressView.class);
		// The swipe reveals row 0's holder view, and clicking that deletes the row both on screen
		// and on the server.
		swipe(pick, 0);
		App.click(row(pick, 0).findViewById(R.id.holder));
		App.until(() -> rows(pick).equals("杭州市人民路1号2幢202 | 设为默认"));
		// The server's list is read directly to prove the deletion reached it, not only the
		// screen.
		JSONArray left = App.call("GET", "/app/users/" + SplashyView.uuid + "/addresses", null).getJSONArray("addresses");
		assertEquals(1, left.length());
		assertEquals("2幢202", left.getJSONObject(0).getString("address_detail"));
		ListView list = (ListView) pick.findViewById(R.id.listView);
		// Tapping a row here picks it, and the picked address is handed back to the booking
		// through App.result.
		App.tap(list, 0);
		App.result(pick, order);
		assertEquals("杭州市人民路1号2幢202", App.text(order, R.id.address_left));
	}

	/** Job 20: the car-wash screen's car row adds a car (brand, colour, plate), then lists the cars to set a default, delete and pick. */
	@Test
	public void cars() throws Exception {
		MainActivity main = start(null, 0, 0);
		App.click(main, R.id.service5);
		VehicleCleaningView wash = App.next(VehicleCleaningView.class);
		App.click(wash, R.id.info);
		// Picks brand row 1 and colour row 2. The booking's car row then reads plate, brand and
		// colour, separated by spaces.
		addCar(App.next(AddCarView.class), wash, 1, 2, "浙A12345");
		assertEquals("浙A12345 宝马 白色", App.text(wash, R.id.info_left));
		wash.finish();

		App.click(main, R.id.service5);
		VehicleCleaningView again = App.next(VehicleCleaningView.class);
		App.click(again, R.id.info);
		CarInfoView cars = App.next(CarInfoView.class);
		App.click(cars, R.id.send);
		// Colour -1 leaves the colour as the screen starts it, and the row below shows that this
		// second car got 黑色.
		addCar(App.next(AddCarView.class), cars, 0, -1, "沪B67890");
		// Adding a second car leaves neither car as the default, so both rows offer 设为默认.
		assertEquals("浙A12345 宝马 白色 | 设为默认 | 沪B67890 奥迪 黑色 | 设为默认", rows(cars));
		App.click(row(cars, 1).findViewById(R.id.default_text));
		App.until(() -> rows(cars).endsWith("沪B67890 奥迪 黑色 | 默认车辆"));
		// Deleting row 0 removes the first car, so the one left must still be the default, both on
		// screen and on the server.
		swipe(cars, 0);
		App.click(row(cars, 0).findViewById(R.id.holder));
		App.until(() -> rows(cars).equals("沪B67890 奥迪 黑色 | 默认车辆"));
		JSONArray left = App.call("GET", "/app/users/" + SplashyView.uuid + "/cars", null).getJSONArray("cars");
		assertEquals(1, left.length());
		assertEquals("沪B67890", left.getJSONObject(0).getString("number"));
		assertEquals(1, left.getJSONObject(0).getInt("if_default"));
		App.tap((ListView) cars.findViewById(R.id.listView), 0);
		App.result(cars, again);
		assertEquals("沪B67890 奥迪 黑色", App.text(again, R.id.info_left));
	}

	/** Job 20's checks: a car needs a brand, and a plate of under 10 characters. */
	@Test
	public void carChecks() throws Exception {
		MainActivity main = start(null, 0, 0);
		App.click(main, R.id.service5);
		App.click(App.next(VehicleCleaningView.class), R.id.info);
		AddCarView add = App.next(AddCarView.class);
		// A plate without a brand is refused before any length check is reached.
		App.type(add, R.id.car_no_text, "浙A12345");
		App.click(add, R.id.send);
		assertEquals("请填写车辆完整信息", App.toast());
		App.click(add, R.id.car_type);
		BrandView brands = App.next(BrandView.class);
		ListView list = (ListView) brands.findViewById(R.id.listView);
		App.tap(list, 0);
		App.result(brands, add);
		// This plate is 10 characters long and is refused, so a plate must be shorter than 10.
		App.type(add, R.id.car_no_text, "浙A12345678");
		App.click(add, R.id.send);
		assertEquals("车牌号长度小于10", App.toast());
		// A condition that is never true makes settle simply wait 300 ms, giving any stray save
		// request time to land before the server is checked.
		App.settle(() -> false, 300);
		assertEquals(0, App.call("GET", "/app/users/" + SplashyView.uuid + "/cars", null).getJSONArray("cars").length());
	}

	/** Adds a car on the screen: the brand's and the colour's rows (-1: the colour left as it is), then the plate. */
	private static void addCar(AddCarView add, Activity caller, int brand, int color, String plate) {
		// Both the brand and the plate are always set; only the colour step can be skipped.
		App.click(add, R.id.car_type);
		BrandView brands = App.next(BrandView.class);
		ListView list = (ListView) brands.findViewById(R.id.listView);
		App.tap(list, brand);
		App.result(brands, add);
		if (color >= 0) {
			App.click(add, R.id.color);
			// The colour picker is a Dialog, not an activity, so it is fetched from ShadowDialog
			// instead of App.next.
			Dialog d = ShadowDialog.getLatestDialog();
			App.click(((ListView) d.findViewById(R.id.listView)).getChildAt(color));
			// Picking a colour row must close the dialog by itself.
			assertFalse(d.isShowing());
		}
		App.type(add, R.id.car_no_text, plate);
		App.click(add, R.id.send);
		// Send saves the car asynchronously, so the screen's own finish is awaited before its
		// result is passed back to the caller.
		App.until(add::isFinishing);
		App.result(add, caller);
	}

	private static int badge(Activity a, int id) {
		// Returns the resource id the view's background drawable was created from. homeGrid
		// compares it with the mipmap badges.
		return shadowOf(a.findViewById(id).getBackground()).getCreatedFromResId();
	}

	private static View row(Activity a, int i) {
		// getChildAt counts laid-out rows only, so i is an on-screen index, which is the same as
		// the adapter position while the short lists here fit on screen.
		return ((ListView) a.findViewById(R.id.listView)).getChildAt(i);
	}

	/** The texts of a list's rows. */
	private static String rows(Activity a) {
		StringBuilder b = new StringBuilder();
		ListView list = (ListView) a.findViewById(R.id.listView);
		// For each row, item_text then default_text is appended, skipping a view the row lacks,
		// with " | " between texts. For example, two address rows give "A | 设为默认 | B | 默认地址".
		for (int i = 0; i < list.getChildCount(); i++)
			for (int id : new int[] { R.id.item_text, R.id.default_text }) {
				TextView t = (TextView) list.getChildAt(i).findViewById(id);
				if (t != null)
					b.append(b.length() > 0 ? " | " : "").append(t.getText());
			}
		return b.toString();
	}

	/** A finger drawn leftwards across a row of a swipe list. */
	private static void swipe(Activity a, int i) {
		ListView list = (ListView) a.findViewById(R.id.listView);
		View v = list.getChildAt(i);
		// The gesture starts 5 px inside the list's right edge, on the row's vertical centre.
		float y = v.getTop() + v.getHeight() / 2f, x = list.getWidth() - 5;
		long t = SystemClock.uptimeMillis();
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int k = 0; k < actions.length; k++)
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + k * 20, actions[k], x - k * x / 3, y, 0));
		// A condition that never holds makes settle just wait 300 ms for the row to open before
		// its holder is clicked.
		App.settle(() -> false, 300);
	}
}
