/*
 * Covers booking from the eight home-grid tiles. Each test starts from a new, signed-out device
 * located at the first of two geocoded places, on the main screen. A test opens a service screen,
 * sets counts or options, and picks a time in the date dialog. It then supplies an address, a
 * moving route, or nothing, and books. After booking it checks the newest order on the backend:
 * its items, amount and time, that it shows on the order tab, and which saved address or car
 * became the default. The private helpers replay the shared screens, such as the date dialog, the
 * saved-address list and the map, and seed saved data through the backend's routes.
 */
package com.alvano.mayi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.location.Address;
import android.support.v4.view.ViewPager;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.alvano.mayi.view.CarInfoView;
import com.alvano.mayi.view.ChannelView;
import com.alvano.mayi.view.CommonAddressView;
import com.alvano.mayi.view.DryCleaningView;
import com.alvano.mayi.view.JiadianOrderView;
import com.alvano.mayi.view.MainActivity;
import com.alvano.mayi.view.MapView;
import com.alvano.mayi.view.MiteOrderView;
import com.alvano.mayi.view.MoveHouseLineView;
import com.alvano.mayi.view.MoveHouseView;
import com.alvano.mayi.view.NewHomeView;
import com.alvano.mayi.view.PlaceOrderView;
import com.alvano.mayi.view.RegisterView;
import com.alvano.mayi.view.VehicleCleaningView;
import com.alvano.mayi.view.YjeDryCleaningView;
import com.alvano.mayi.view.YjeLoginView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.Callable;

import backend.Backend;

/** Jobs 10–17: booking a service from the home grid (the booking pattern the eight screens share). */
@RunWith(RobolectricTestRunner.class)
public class BookingTest {
	/**
	 * The shared App backend, used to read orders, users and defaults directly.
	 */
	private Backend backend;
	/**
	 * Taken from MainActivity after start, so it is this test's device id and the key of its user
	 * on the backend.
	 */
	private String uuid;
	/**
	 * The screen that stays under every booking flow; placed() reads its order tab.
	 */
	private MainActivity main;
	/** The saved address that is not the default */
	private int second;

	/** A new device each test (its own uuid, so its own user on the shared backend), located in Hangzhou. */
	@Before
	public void device() throws Exception {
		// The geocoder reports two places in one city, and the fix sits on the first. The map
		// therefore finds the first place, and the nearby list holds both.
		backend = App.backend();
		App.device();
		App.places(place("西湖区文三路1号", 30.27, 120.15), place("拱墅区湖墅南路99号", 30.29, 120.16));
		App.locate(30.27, 120.15);
		App.seenGuide();
		main = App.start(MainActivity.class);
		uuid = MainActivity.uuid;
	}

	@After
	public void end() {
		App.end();
	}

	/**
	 * Sets the province as well, because the moving tests check it on the address that becomes the
	 * default.
	 */
	private static Address place(String line, double lat, double lon) {
		Address a = App.place("杭州市", line, lat, lon);
		a.setAdminArea("浙江省");
		return a;
	}

	@Test
	public void householdCleaningAsksToSignInFirst() throws Exception { // 10
		PlaceOrderView screen = open(R.id.service1, PlaceOrderView.class);
		assertEquals("￥90/次起", App.text(screen, R.id.price));
		String day = time(screen);
		assertFalse(pay(screen).isClickable());
		int address = address(screen);
		assertTrue(pay(screen).isClickable());
		App.click(pay(screen));
		assertEquals("请先登录后再下单", App.toast());
		// signing in hands back to the screen, which books at once
		RegisterView r = App.next(RegisterView.class);
		signIn(r);
		App.result(r, screen);
		App.until(screen::isFinishing);
		JSONObject o = placed("01", day, address);
		assertEquals(101, item(o, 0).getInt("item_id"));
	}

	@Test
	public void airConditionerCounters() throws Exception { // 11
		signIn();
		JiadianOrderView screen = open(R.id.service2, JiadianOrderView.class);
		App.click(screen, R.id.sign1);
		assertEquals("0", App.text(screen, R.id.number1));
		App.click(screen, R.id.plus1);
		App.click(screen, R.id.plus1);
		for (int i = 0; i < 10; i++)
			App.click(screen, R.id.plus3);
		assertEquals("9", App.text(screen, R.id.number3));
		assertEquals("￥" + (2 * 60 + 9 * 150), App.text(screen, R.id.money));
		JSONObject o = book(screen, "02", () -> address(screen));
		assertEquals(2, o.getJSONArray("items").length());
		assertEquals(2, item(o, 0).getInt("unit_number"));
		assertEquals(203, item(o, 1).getInt("item_id"));
		assertEquals(9, item(o, 1).getInt("unit_number"));
		assertEquals(2 * 60 + 9 * 150, o.getInt("order_amount"));
	}

	@Test
	public void newHomeOneSize() throws Exception { // 12
		signIn();
		NewHomeView screen = open(R.id.service3, NewHomeView.class);
		App.click(screen, R.id.checkBox_one);
		App.click(screen, R.id.checkBox_two);
		assertFalse(((CheckBox) screen.findViewById(R.id.checkBox_one)).isChecked());
		assertEquals("￥" + 450 * 3, App.text(screen, R.id.money));
		JSONObject o = book(screen, "03", () -> address(screen));
		assertEquals(1, o.getJSONArray("items").length());
		assertEquals(302, item(o, 0).getInt("item_id"));
	}

	@Test
	public void movingWithRoute() throws Exception { // 13
		signIn();
		MoveHouseView screen = open(R.id.service4, MoveHouseView.class);
		App.click(screen, R.id.checkBox_two);
		String[] route = new String[1];
		JSONObject o = book(screen, "04", () -> {
			route[0] = route(screen, false);
			return null;
		});
		JSONObject expand = new JSONObject(o.getString("expand"));
		assertEquals("西湖区文三路1号1幢", o.getString("address"));
		assertEquals("西湖区文三路1号1幢", expand.getString("move_house_origin"));
		assertEquals("拱墅区湖墅南路99号2幢", expand.getString("move_house_destination"));
		// The order keeps the distance rounded up, so a shown 2.3 km is sent as 3.
		assertEquals((int) Math.ceil(Double.parseDouble(route[0])), expand.getInt("move_house_distance"));
		JSONObject end = backend.defaultAddress(uuid);
		assertEquals("拱墅区湖墅南路99号", end.getString("address"));
		assertEquals("浙江省", end.getString("province"));
	}

	@Test
	public void movingToTypedAddress() throws Exception { // 13, an end address the map could not find
		signIn();
		MoveHouseView screen = open(R.id.service4, MoveHouseView.class);
		App.click(screen, R.id.checkBox_one);
		book(screen, "04", () -> {
			route(screen, true);
			return null;
		});
		JSONObject end = backend.defaultAddress(uuid);
		assertEquals("滨江区江南大道3号", end.getString("address"));
		assertEquals("5幢", end.getString("address_detail"));
	}

	@Test
	public void carWashWithAnotherCar() throws Exception { // 14
		signIn();
		int a = add("cars", new JSONObject().put("brand", "大众").put("number", "浙A12345").put("color", "黑色"));
		App.call("PUT", "/app/users/" + uuid + "/cars/" + a + "/default", null);
		int b = add("cars", new JSONObject().put("brand", "丰田").put("number", "浙B67890").put("color", "白色"));
		VehicleCleaningView screen = open(R.id.service5, VehicleCleaningView.class);
		App.until(() -> App.text(screen, R.id.info_left).contains("浙A12345"));
		App.click(screen, R.id.checkBox_one);
		App.click(screen, R.id.checkBox_two);
		assertEquals("￥105", App.text(screen, R.id.money));
		App.click(screen, R.id.info);
		CarInfoView cars = App.next(CarInfoView.class);
		pick(cars, 1);
		App.result(cars, screen);
		assertTrue(App.text(screen, R.id.info_left).contains("浙B67890"));
		JSONObject o = book(screen, "05", () -> address(screen));
		assertEquals("浙B67890", new JSONObject(o.getString("expand")).getString("car_warh_number"));
		assertEquals(105, o.getInt("order_amount"));
		assertEquals(b, defaultCar());
	}

	@Test
	public void miteRemoval() throws Exception { // 15
		signIn();
		MiteOrderView screen = open(R.id.service6, MiteOrderView.class);
		App.click(screen, R.id.plus2);
		App.click(screen, R.id.plus3);
		assertEquals("￥100", App.text(screen, R.id.money));
		JSONObject o = book(screen, "06", () -> address(screen));
		assertEquals(602, item(o, 0).getInt("item_id"));
		assertEquals(603, item(o, 1).getInt("item_id"));
	}

	@Test
	public void dryCleaningAfterBindingCard() throws Exception { // 16
		saved();
		DryCleaningView dry = open(R.id.service7, DryCleaningView.class);
		App.click(dry, R.id.yje_bind);
		YjeLoginView login = App.next(YjeLoginView.class);
		// Walks the binding errors in order: empty fields, a phone the card rejects, the code
		// field appearing, no code, and a wrong code.
		App.click(login, R.id.complete);
		assertEquals(login.getString(R.string.null_error), App.toast());
		App.type(login, R.id.card_edit, "88000003");
		App.type(login, R.id.phone_edit, "13800000002");
		App.click(login, R.id.complete);
		App.until(() -> login.getString(R.string.error_captcha).equals(App.toast()));
		App.type(login, R.id.phone_edit, "15900000003");
		App.click(login, R.id.complete);
		App.until(() -> login.findViewById(R.id.code_number).isShown());
		App.click(login, R.id.complete);
		assertEquals(login.getString(R.string.input_captcha), App.toast());
		App.type(login, R.id.code_edit, "1"); // not the code that was sent
		App.click(login, R.id.complete);
		assertEquals(login.getString(R.string.error_captcha), App.toast());
		App.type(login, R.id.code_edit, backend.randcode("15900000003"));
		App.click(login, R.id.complete);
		YjeDryCleaningView screen = App.next(YjeDryCleaningView.class);
		assertEquals(login.getString(R.string.binding_ok), App.toast());
		assertEquals("88000003", backend.user(uuid).getString("card_no"));
		assertEquals("15900000003", backend.user(uuid).getString("phone"));
		App.until(() -> "服务费：￥20/单".equals(App.text(screen, R.id.money)));
		App.click(screen, R.id.plus1);
		App.click(screen, R.id.plus5);
		// This screen has no address step, so the callable returns null.
		JSONObject o = book(screen, "10", () -> null);
		assertEquals(19, o.getInt("service_id"));
		// The order is the flat service fee of 20, whatever counts were set.
		assertEquals(20, o.getInt("order_amount"));
		assertEquals(1005, item(o, 1).getInt("item_id"));
		// Binding the card opened a new screen and finished the dry-cleaning tile's screen.
		assertTrue(dry.isFinishing());
	}

	@Test
	public void pipeDredging() throws Exception { // 17
		signIn();
		ChannelView screen = open(R.id.service8, ChannelView.class);
		JSONObject o = book(screen, "08", () -> address(screen));
		assertEquals(801, item(o, 0).getInt("item_id"));
	}

	// ---- what the booking screens share ----

	/**
	 * Pattern B: the book button waits for the time and the address; then book, confirm, and the
	 * order is on the server and on the order tab. The address step returns the address that the
	 * booking makes the default, or null where the screen makes none.
	 */
	private JSONObject book(Activity screen, String code, Callable<Integer> where) throws Exception {
		// The book button stays inactive until both a time and, where the screen needs one, an
		// address or route are set.
		assertFalse(pay(screen).isClickable());
		String day = time(screen);
		Integer address = where.call();
		assertTrue(pay(screen).isClickable());
		App.click(pay(screen));
		assertEquals("主人，确定要预约吗？", App.answer(DialogInterface.BUTTON_POSITIVE));
		App.until(screen::isFinishing);
		return placed(code, day, address);
	}

	/** The newest order of this device: its service and time, shown on the order tab, and the default address. */
	private JSONObject placed(String code, String day, Integer address) throws Exception {
		List<JSONObject> orders = backend.orders(uuid);
		// The backend lists this user's orders oldest first, so the last is the one just placed.
		JSONObject o = orders.get(orders.size() - 1);
		assertEquals(code, o.getString("service_code"));
		// reserve_time is checked from its fifth character, which is MMdd followed by HHmmss; the
		// picked 10:30 gives the suffix 103000.
		assertEquals(day + "103000", o.getString("reserve_time").substring(4));
		// After booking, the main screen is on page index 2, the order tab, which must show the
		// new order's code.
		assertEquals(2, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
		App.until(() -> App.texts(main).contains(o.optString("order_code")));
		if (address != null) {
			JSONObject d = backend.defaultAddress(uuid);
			assertEquals((int) address, d.getInt("id"));
			// The order's address is the default's address followed by its detail, with nothing
			// between.
			assertEquals(d.getString("address") + d.getString("address_detail"), o.getString("address"));
		}
		return o;
	}

	/** Picks the day after the first bookable one, 10:30, in the DateDialog; gives that day as MMdd. */
	private String time(Activity screen) {
		App.click(screen, R.id.time_rel);
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("选择预约时间", ((TextView) d.findViewById(R.id.date_title)).getText().toString());
		NumberPicker day = (NumberPicker) d.findViewById(R.id.date_day);
		// Index 1 is the second entry, the day after the first one that can be booked.
		day.setValue(1);
		((NumberPicker) d.findViewById(R.id.date_hour)).setValue(10);
		((NumberPicker) d.findViewById(R.id.date_minute)).setValue(30);
		// In a label "MM月dd日 周X", substring(7) is the weekday "周X", and characters 0–1 with 3–4
		// give MMdd.
		String label = day.getDisplayedValues()[1]; // "MM月dd日 周X"
		App.click(d.findViewById(R.id.date_confirm));
		assertEquals(label.substring(7) + " 10时30分", App.text(screen, R.id.type_left));
		return label.substring(0, 2) + label.substring(3, 5);
	}

	/**
	 * The address: a device with saved addresses picks the second in CommonAddressView; one with
	 * none enters one on the map. Gives the address's id.
	 */
	private int address(Activity screen) throws Exception {
		// Decided before the click: a user with saved addresses gets the list screen, and one
		// without gets the map.
		boolean saved = backend.defaultAddress(uuid) != null;
		App.click(screen, R.id.address_rel);
		Activity a;
		int id;
		if (saved) {
			a = App.next(CommonAddressView.class);
			pick(a, 1);
			id = second;
		} else {
			a = App.next(MapView.class);
			mapAddress((MapView) a, "3楼");
			id = backend.defaultAddress(uuid).getInt("id");
		}
		App.result(a, screen);
		// Either the second saved address with its detail, or the first geocoded place with the
		// typed "3楼".
		assertEquals(saved ? "拱墅区湖墅南路99号3楼" : "西湖区文三路1号3楼", App.text(screen, R.id.address_left));
		return id;
	}

	/** On the map: waits for the place found at the device's fix, adds the detail, confirms. */
	private void mapAddress(MapView map, String detail) {
		// The address field fills only once the map's reverse geocode of the fix has come back.
		App.until(() -> App.text(map, R.id.address).length() > 0);
		confirm(map, detail);
		App.until(map::isFinishing);
	}

	private static void confirm(MapView map, String detail) {
		App.type(map, R.id.home, detail);
		App.confirm(map);
	}

	/** Moving: start at the device's place, end at the second nearby place (or a typed one); confirm the route. Gives the distance shown. */
	private String route(MoveHouseView screen, boolean typedEnd) throws Exception {
		// Replays the route screen. The start is confirmed on the map at the fix, and the end is
		// either tapped from the nearby list or typed after an empty search. The distance appears
		// once both ends are set, and the route screen's confirm hands it back to the booking
		// screen.
		App.click(screen, R.id.address_rel);
		MoveHouseLineView line = App.next(MoveHouseLineView.class);
		App.click(line, R.id.location);
		MapView start = App.next(MapView.class);
		App.until(() -> App.text(start, R.id.address).length() > 0);
		confirm(start, "1幢");
		App.result(start, line);
		assertEquals("西湖区文三路1号1幢", App.text(line, R.id.address_start));
		if (typedEnd)
			App.places();
		App.click(line, R.id.end_layout);
		MapView end = App.next(MapView.class);
		if (typedEnd) {
			App.until(() -> "抱歉，未能找到结果".equals(App.toast()));
			App.type(end, R.id.address, "滨江区江南大道3号");
			confirm(end, "5幢");
		} else {
			// Two rows, one per geocoded place; row 1 is the second place.
			App.until(() -> ((ListView) end.findViewById(R.id.nearby)).getCount() == 2);
			App.tap((ListView) end.findViewById(R.id.nearby), 1);
			confirm(end, "2幢");
		}
		App.result(end, line);
		App.until(() -> App.text(line, R.id.journey).endsWith("公里"));
		String km = App.text(line, R.id.journey);
		App.confirm(line);
		App.result(line, screen);
		assertEquals(km, App.text(screen, R.id.address_left));
		// Drops the "公里" unit, leaving the number that movingWithRoute rounds up.
		return km.replace("公里", "");
	}

	// ---- signing in and the device's saved data ----

	/** Signs in from the Me tab, and has two saved addresses, the first the default. */
	private void signIn() throws Exception {
		// Signing in from the Me tab's name, then seeding addresses after the sign-in, so they
		// belong to the signed-in user.
		App.click(main, R.id.tv_me_name);
		signIn(App.next(RegisterView.class));
		saved();
	}

	/** RegisterView binds the phone. */
	private void signIn(RegisterView r) throws Exception {
		String phone = App.signIn(r);
		assertEquals("绑定成功", App.toast());
		assertEquals(phone, backend.user(uuid).getString("phone"));
	}

	/** Two saved addresses, the first the default, as the backend keeps them before the screen opens. */
	private void saved() throws Exception {
		// The first address is made the default through its own PUT. The second's id is kept, so
		// address() knows which row 1 picks.
		int a = add("addresses", new JSONObject().put("province", "浙江省").put("city", "杭州").put("position", "120.15,30.27")
				.put("address", "西湖区文三路1号").put("address_detail", "2幢101"));
		App.call("PUT", "/app/users/" + uuid + "/addresses/" + a + "/default", null);
		second = add("addresses", new JSONObject().put("province", "浙江省").put("city", "杭州").put("position", "120.16,30.29")
				.put("address", "拱墅区湖墅南路99号").put("address_detail", "3楼"));
	}

	private int defaultCar() throws Exception {
		JSONArray cars = App.call("GET", "/app/users/" + uuid + "/cars", null).getJSONArray("cars");
		// Gives 0 when no car has if_default 1.
		for (int i = 0; i < cars.length(); i++)
			if (cars.getJSONObject(i).getInt("if_default") == 1)
				return cars.getJSONObject(i).getInt("id");
		return 0;
	}

	private int add(String what, JSONObject body) throws Exception {
		return App.call("POST", "/app/users/" + uuid + "/" + what, body.toString()).getInt("id");
	}

	// ---- screens ----

	private <T extends Activity> T open(int tile, Class<T> screen) {
		App.click(main, tile);
		return App.next(screen);
	}

	private static TextView pay(Activity a) {
		return (TextView) a.findViewById(R.id.pay);
	}

	private static void pick(Activity a, int row) {
		// Rows are 0-based, so row 1 is the second entry.
		App.tap((ListView) a.findViewById(R.id.listView), row);
	}

	private static JSONObject item(JSONObject order, int i) throws Exception {
		return order.getJSONArray("items").getJSONObject(i);
	}
}
