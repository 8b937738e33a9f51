package com.alvano.mayi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.alvano.mayi.bean.OrderBean;
import com.alvano.mayi.ui.pulltorefresh.PullToRefreshListView;
import com.alvano.mayi.view.EvaluationView;
import com.alvano.mayi.view.FruitView;
import com.alvano.mayi.view.MainActivity;
import com.alvano.mayi.view.RegisterView;
import com.alvano.mayi.view.SelectPayView;
import com.alvano.mayi.view.ShoppingCart;
import com.alvano.mayi.wxapi.WXPayEntryActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Scanner;

/** Life tab, product, cart and its order; the order list, cancel, confirm and pay (jobs 21–27). */
@RunWith(RobolectricTestRunner.class)
public class ShopOrderTest {

	// 21: the banner's slides and dots, the tiles' pictures; the slide on show opens its product
	@Test
	public void lifeTabShowsBannerAndTiles() throws Exception {
		MainActivity m = main();
		App.click(m, R.id.id_indicator_two);
		ImageView first = (ImageView) m.findViewById(R.id.fruit4), tenth = (ImageView) m.findViewById(R.id.more);
		App.until(() -> first.getDrawable() != null && tenth.getDrawable() != null);
		assertEquals(3, ((ViewGroup) m.findViewById(R.id.viewGroup)).getChildCount());
		ViewPager pager = (ViewPager) m.findViewById(R.id.viewpager);
		View[] shown = new View[1];
		App.until(() -> {
			for (int i = 0; i < pager.getChildCount(); i++)
				if (pager.getChildAt(i).getLeft() == pager.getScrollX())
					shown[0] = pager.getChildAt(i);
			return shown[0] != null;
		});
		String[] prices = {"￥39", "￥99", "￥128"}; // the slides' products: 901, 905, 910
		String price = prices[pager.getCurrentItem() % 3];
		App.click(shown[0]);
		assertTrue(App.texts(App.next(FruitView.class)).contains(price));
	}

	// 22: buying the same product twice counts its row up; the badges count rows
	@Test
	public void productGoesToCartAndBadgeCountsRows() throws Exception {
		MainActivity m = main();
		App.click(m, R.id.id_indicator_two);
		App.click(m, R.id.fruit4);
		FruitView apples = App.next(FruitView.class);
		assertTrue(App.texts(apples).contains("￥39"));
		App.click(apples, R.id.payright);
		App.click(apples, R.id.payright);
		assertEquals("1", badge(apples));
		apples.finish();
		App.click(m, R.id.fruit5);
		FruitView oranges = App.next(FruitView.class);
		App.click(oranges, R.id.payright);
		assertEquals("2", badge(oranges));
		assertEquals("2", badge(m));
		ShoppingCart cart = cart(oranges);
		assertEquals("123", total(cart));
		assertEquals("2", ((TextView) row(cart, 0).findViewById(R.id.number1)).getText().toString());
		assertEquals("1", ((TextView) row(cart, 1).findViewById(R.id.number1)).getText().toString());
	}

	// 23: counts (never below 1) and total; the sign-in asked for; the order reaches the server
	@Test
	public void cartOrderReachesServer() throws Exception {
		MainActivity m = main();
		String uuid = MainActivity.uuid;
		address(uuid);
		ShoppingCart cart = cartWithApples(m);
		App.click(row(cart, 0).findViewById(R.id.plus1));
		assertEquals("78", total(cart));
		App.click(row(cart, 0).findViewById(R.id.sign1));
		App.click(row(cart, 0).findViewById(R.id.sign1));
		assertEquals("1", ((TextView) row(cart, 0).findViewById(R.id.number1)).getText().toString());
		assertEquals("39", total(cart));
		View pay = cart.findViewById(R.id.pay);
		assertFalse(pay.isClickable());
		pickTime(cart);
		assertTrue(pay.isClickable());
		App.click(pay);
		assertEquals("请先登录后再下单", App.toast());
		signIn(App.next(RegisterView.class));
		App.click(pay);
		assertEquals("主人，确定要预约吗？", answer(DialogInterface.BUTTON_POSITIVE));
		App.until(cart::isFinishing);
		List<JSONObject> orders = App.backend.orders(uuid);
		assertEquals(1, orders.size());
		JSONObject o = orders.get(0);
		assertEquals("09", o.getString("service_code"));
		assertEquals(39, o.getInt("order_amount"));
		assertEquals("文三路90号3单元", o.getString("address"));
		JSONObject item = o.getJSONArray("items").getJSONObject(0);
		assertEquals(901, item.getInt("item_id"));
		assertEquals(1, item.getInt("unit_number"));
		assertEquals(2, ((ViewPager) m.findViewById(R.id.pager)).getCurrentItem());
		App.until(() -> row(orderList(m), o.optString("order_code")) != null);
	}

	// 23: with every row removed the order is refused
	@Test
	public void emptiedCartAsksForAProduct() throws Exception {
		MainActivity m = main();
		String uuid = MainActivity.uuid;
		address(uuid);
		ShoppingCart cart = cartWithApples(m);
		pickTime(cart);
		App.click(row(cart, 0).findViewById(R.id.holder));
		assertEquals("从购物车中移除", answer(DialogInterface.BUTTON_POSITIVE));
		assertEquals(0, ((ListView) cart.findViewById(R.id.fruit_list)).getAdapter().getCount());
		assertEquals("0", total(cart));
		App.click(cart, R.id.pay);
		assertEquals("请选择至少一个商品", App.toast());
		assertEquals(0, App.backend.orders(uuid).size());
	}

	// 24: the sign-in prompt; after signing in, pages of 6 up to all 8 orders; pull down shows a new one
	@Test
	public void orderListPagesAndRefreshes() throws Exception {
		MainActivity m = main();
		App.click(m, R.id.id_indicator_three);
		assertEquals(View.VISIBLE, m.findViewById(R.id.prompt_lin).getVisibility());
		for (int i = 0; i < 8; i++)
			order("01", 101);
		App.click(m, R.id.login_button);
		signIn(App.next(RegisterView.class));
		ListView list = orderList(m);
		App.until(() -> orders(list).getCount() >= 6);
		assertEquals(View.GONE, m.findViewById(R.id.prompt_lin).getVisibility());
		list.setSelection(5);
		App.until(() -> orders(list).getCount() == 8);
		int newest = order("05", 501);
		list.setSelection(0);
		App.settle(() -> false, 200);
		pull(m);
		App.until(() -> ((OrderBean) orders(list).getItem(0)).getId() == newest);
		assertEquals(6, orders(list).getCount());
	}

	// 25: the waiting order's cancel; the server cancels it, the list shows the empty image
	@Test
	public void cancelWaitingOrder() throws Exception {
		MainActivity m = main();
		int id = order("01", 101);
		ListView list = signedInList(m);
		App.click(row(list, code(id)).findViewById(R.id.pay));
		assertEquals(m.getString(R.string.order_cancel_confirm), answer(DialogInterface.BUTTON_POSITIVE));
		App.until(() -> m.findViewById(R.id.order_null_img).getVisibility() == View.VISIBLE);
		assertEquals(99, status(id));
	}

	// 26: confirming a finished service moves it on and opens payment with the service's code;
	// with fewer points than the discount the points box is off; Alipay paid goes to evaluation
	@Test
	public void confirmFinishedServiceThenPay() throws Exception {
		MainActivity m = main();
		int id = done(order("01", 101));
		ListView list = signedInList(m);
		App.click(row(list, code(id)).findViewById(R.id.pay));
		SelectPayView pay = App.next(SelectPayView.class);
		assertEquals(6, status(id));
		assertEquals("01", pay.getIntent().getStringExtra("code"));
		App.until(() -> ((TextView) pay.findViewById(R.id.money)).getText().toString().equals("￥90.0"));
		assertFalse(pay.findViewById(R.id.isdiscount).isEnabled());
		PayTask.setPaid(true);
		try {
			App.click(pay, R.id.ali_rel);
			App.click(pay, R.id.pay);
			assertEquals("您确定用支付宝支付么", answer(DialogInterface.BUTTON_POSITIVE));
			App.until(() -> "支付成功".equals(App.toast()));
		} finally {
			PayTask.setPaid(false);
		}
		EvaluationView e = App.next(EvaluationView.class);
		assertEquals("01", e.getIntent().getStringExtra("serviceCode"));
	}

	// 27: points lower the amount and are spent once; WeChat and Alipay leave the order unpaid;
	// cash pays it
	@Test
	public void payWithPointsWalletsAndCash() throws Exception {
		MainActivity m = main();
		String uuid = MainActivity.uuid;
		call("PUT", "/app/users/" + uuid + "/invite", new JSONObject());
		int id = confirmed(order("05", 501));
		ListView list = signedInList(m);
		App.click(row(list, code(id)).findViewById(R.id.pay));
		SelectPayView pay = App.next(SelectPayView.class);
		TextView money = (TextView) pay.findViewById(R.id.money);
		App.until(() -> money.getText().toString().equals("￥25.0") && pay.findViewById(R.id.isdiscount).isEnabled());
		App.click(pay, R.id.isdiscount);
		assertEquals("￥23.0", money.getText().toString());

		App.click(pay, R.id.pay);
		assertEquals("您确定用微信支付么", answer(DialogInterface.BUTTON_POSITIVE));
		WXPayEntryActivity wx = App.next(WXPayEntryActivity.class);
		assertTrue(wx.isFinishing());
		assertFalse(pay.isFinishing());
		assertEquals(8, App.backend.user(uuid).getInt("integral_amount"));

		App.click(pay, R.id.ali_rel);
		App.click(pay, R.id.pay);
		answer(DialogInterface.BUTTON_POSITIVE);
		App.until(() -> "支付取消".equals(App.toast()));
		assertEquals(0, App.backend.orders(uuid).get(0).getInt("finish"));

		App.click(pay, R.id.more_pay);
		App.click(pay, R.id.gone_pay);
		App.click(pay, R.id.pay);
		assertEquals("您确定用现金支付么？", answer(DialogInterface.BUTTON_POSITIVE));
		App.next(EvaluationView.class);
		assertEquals(1, App.backend.orders(uuid).get(0).getInt("finish"));
		assertEquals(8, App.backend.user(uuid).getInt("integral_amount"));
	}

	// 27: the partner's dry cleaning is paid as a service fee, without points
	@Test
	public void partnerDryCleaningPaysServiceFee() throws Exception {
		MainActivity m = main();
		int id = confirmed(order("10", 1001));
		ListView list = signedInList(m);
		App.click(row(list, code(id)).findViewById(R.id.pay));
		SelectPayView pay = App.next(SelectPayView.class);
		App.until(() -> App.texts(pay).contains("服务费用"));
		assertEquals("￥20.0", ((TextView) pay.findViewById(R.id.money)).getText().toString());
		assertEquals(View.GONE, pay.findViewById(R.id.discount).getVisibility());
	}

	// OrderAdapter: a row view reused for a dispatched order keeps no cancel of the order it showed
	@Test
	public void reusedRowOfDispatchedOrderCancelsNothing() throws Exception {
		MainActivity m = main();
		int a = order("01", 101), b = order("01", 101);
		ListView list = signedInList(m);
		App.until(() -> list.getChildCount() == 2);
		View second = list.getChildAt(1); // a's row
		App.backend.dispatch(b, employee());
		order("01", 101);
		pull(m);
		App.until(() -> list.getChildCount() == 3);
		assertSame(second, list.getChildAt(1)); // now b's row
		assertEquals(code(b), ((TextView) second.findViewById(R.id.number)).getText().toString());
		Dialog before = ShadowDialog.getLatestDialog();
		App.click(second.findViewById(R.id.pay));
		Dialog after = ShadowDialog.getLatestDialog();
		assertTrue(after == before || !after.isShowing());
		assertEquals(1, status(a));
	}

	// ---- helpers ----

	/** A new device, so a new user on the shared backend; then the app from its start. */
	static MainActivity main() throws Exception {
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId("t4-" + System.nanoTime());
		App.locate(39.9, 116.4);
		App.seenGuide();
		return App.start(MainActivity.class);
	}

	/** Signs in on the sign-in screen with a code the server sent. */
	static void signIn(RegisterView r) throws Exception {
		String phone = "138" + String.format("%08d", System.nanoTime() % 100000000);
		App.type(r, R.id.tel, phone);
		App.click(r, R.id.getcode);
		App.until(() -> App.backend.randcode(phone) != null);
		App.type(r, R.id.pass, App.backend.randcode(phone));
		// until the app has the server's answer
		App.until(() -> {
			App.click(r, R.id.yz);
			return !"请先获取验证码".equals(App.toast());
		});
		App.until(r::isFinishing);
	}

	static ListView signedInList(MainActivity m) throws Exception {
		App.click(m, R.id.id_indicator_three);
		App.click(m, R.id.login_button);
		signIn(App.next(RegisterView.class));
		ListView list = orderList(m);
		App.until(() -> list.getChildCount() > 0);
		return list;
	}

	static ShoppingCart cartWithApples(MainActivity m) throws Exception {
		App.click(m, R.id.id_indicator_two);
		App.click(m, R.id.fruit4);
		FruitView f = App.next(FruitView.class);
		App.click(f, R.id.payright);
		ShoppingCart cart = cart(f);
		App.until(() -> !"请选择服务地址".equals(((TextView) cart.findViewById(R.id.address_left)).getText().toString()));
		return cart;
	}

	/** The toolbar's cart. */
	static ShoppingCart cart(Activity a) {
		shadowOf(a).clickMenuItem(R.id.shopping_car);
		return App.next(ShoppingCart.class);
	}

	static void pickTime(ShoppingCart cart) {
		App.click(cart, R.id.time_rel);
		App.click(ShadowDialog.getLatestDialog().findViewById(R.id.date_confirm));
	}

	static String badge(Activity a) {
		MenuItem item = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.shopping_car);
		TextView t = item.getActionView() == null ? null : (TextView) item.getActionView().findViewById(R.id.menu_badge);
		return t == null || t.getVisibility() != View.VISIBLE ? null : t.getText().toString();
	}

	static String total(ShoppingCart cart) {
		return ((TextView) ((View) cart.findViewById(R.id.pay).getParent()).findViewById(R.id.money)).getText().toString();
	}

	static View row(Activity cart, int i) {
		return ((ListView) cart.findViewById(R.id.fruit_list)).getChildAt(i);
	}

	static ListView orderList(MainActivity m) {
		return ((PullToRefreshListView) m.findViewById(R.id.pull_refresh_list)).getRefreshableView();
	}

	/** The order list's own adapter, without the loading footer. */
	static ListAdapter orders(ListView list) {
		ListAdapter a = list.getAdapter();
		return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
	}

	/** The order list's row that shows the order code, or null. */
	static View row(ListView list, String code) {
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = (TextView) list.getChildAt(i).findViewById(R.id.number);
			if (t != null && t.getText().toString().equals(code))
				return list.getChildAt(i);
		}
		return null;
	}

	/** Pulls the order list down and lets go. */
	static void pull(MainActivity m) {
		View v = m.findViewById(R.id.pull_refresh_list);
		long t = SystemClock.uptimeMillis();
		int[] ys = {10, 40, 400, 400};
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
		for (int i = 0; i < ys.length; i++) {
			MotionEvent e = MotionEvent.obtain(t, t + i * 50, actions[i], 50, ys[i], 0);
			v.dispatchTouchEvent(e);
			e.recycle();
		}
		App.idle();
	}

	/** Presses a button of the dialog on show and gives its message. */
	static String answer(int which) {
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		String message = ((TextView) d.findViewById(android.R.id.message)).getText().toString();
		if (d instanceof android.app.AlertDialog)
			App.click(((android.app.AlertDialog) d).getButton(which));
		else
			App.click(((android.support.v7.app.AlertDialog) d).getButton(which));
		return message;
	}

	// ---- setting up on the server, with the device's token ----

	static JSONObject call(String method, String path, JSONObject body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + App.backend.port() + path).openConnection();
		c.setRequestMethod(method);
		c.setRequestProperty("X-XSRF-TOKEN", RuntimeEnvironment.getApplication().getSharedPreferences("ant", 0).getString("token", null));
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.toString().getBytes("UTF-8"));
		}
		try (Scanner s = new Scanner(c.getInputStream(), "UTF-8")) {
			return new JSONObject(s.useDelimiter("\\A").next());
		}
	}

	/** A waiting order of one item, placed as the app places it. */
	static int order(String service, int item) throws Exception {
		JSONObject body = new JSONObject().put("service_code", service).put("reserve_time", "20300102100000").put("address", "文三路90号")
				.put("items", new JSONArray().put(new JSONObject().put("item_id", item).put("unit_number", 1)));
		return call("POST", "/app/orders", body).getInt("id");
	}

	/** A default address for the user. */
	static void address(String uuid) throws Exception {
		JSONObject a = new JSONObject().put("position", "30.27,120.15").put("province", "浙江省").put("city", "杭州").put("address", "文三路90号").put("address_detail", "3单元");
		int id = call("POST", "/app/users/" + uuid + "/addresses", a).getInt("id");
		call("PUT", "/app/users/" + uuid + "/addresses/" + id + "/default", new JSONObject());
	}

	static String code(int id) throws Exception {
		for (JSONObject o : App.backend.orders(MainActivity.uuid))
			if (o.getInt("id") == id)
				return o.getString("order_code");
		throw new AssertionError("no order " + id);
	}

	static int status(int id) throws Exception {
		for (JSONObject o : App.backend.orders(MainActivity.uuid))
			if (o.getInt("id") == id)
				return o.getInt("status");
		throw new AssertionError("no order " + id);
	}

	/** The back office's dispatch, arrival, work and done: the order waits for confirmation. */
	static int done(int id) throws Exception {
		App.backend.dispatch(id, employee());
		for (int status = 3; status <= 5; status++)
			App.backend.advance(id, status);
		return id;
	}

	/** Done and confirmed, as the app confirms it: the order waits for payment. */
	static int confirmed(int id) throws Exception {
		call("PUT", "/app/orders/" + done(id) + "/process", new JSONObject().put("status", 5));
		return id;
	}

	static int employee() throws Exception {
		return new JSONObject(new Scanner(ShopOrderTest.class.getResourceAsStream("/backend/catalogue.json"), "UTF-8").useDelimiter("\\A").next())
				.getJSONArray("employees").getJSONObject(0).getInt("id");
	}
}
