/*
 * Drives the shop and order screens end to end under Robolectric against the shared test backend,
 * each test beginning with main(), which makes a fresh device and so a new user. Tests tap views
 * through the App helpers, wait for asynchronous loads with App.until, and then check both the
 * screens and what App.backend has stored for the user and their orders. Orders are seeded
 * straight on the server with App.order and moved on with App.done, App.confirmed or dispatch.
 * They are then found in the order list by their order code, which code() looks up from the order
 * id. The static helpers read the cart's badge, total and rows and unwrap the order list's
 * adapter, and end() calls App.end after every test.
 */
package com.alvano.mayi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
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

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** Life tab, product, cart and its order; the order list, cancel, confirm and pay (jobs 21–27). */
@RunWith(RobolectricTestRunner.class)
public class ShopOrderTest {

	@After
	public void end() {
		App.end();
	}

	// 21: the banner's slides and dots, the tiles' pictures; the slide on show opens its product
	@Test
	public void lifeTabShowsBannerAndTiles() throws Exception {
		MainActivity m = main();
		// The life tab must be selected before its tiles and banner are looked up and waited on.
		App.click(m, R.id.id_indicator_two);
		ImageView first = (ImageView) m.findViewById(R.id.fruit4), tenth = (ImageView) m.findViewById(R.id.more);
		// Tile pictures load asynchronously, so the test waits until both the first tile and the
		// last one have a drawable before it counts the dots.
		App.until(() -> first.getDrawable() != null && tenth.getDrawable() != null);
		// One indicator dot per banner slide, so three slides give three children.
		assertEquals(3, ((ViewGroup) m.findViewById(R.id.viewGroup)).getChildCount());
		ViewPager pager = (ViewPager) m.findViewById(R.id.viewpager);
		View[] shown = new View[1];
		// The page on screen is the pager child whose left edge equals the pager's scroll offset;
		// the one-element array lets the lambda hand that child out.
		App.until(() -> {
			for (int i = 0; i < pager.getChildCount(); i++)
				if (pager.getChildAt(i).getLeft() == pager.getScrollX())
					shown[0] = pager.getChildAt(i);
			return shown[0] != null;
		});
		String[] prices = {"￥39", "￥99", "￥128"}; // the slides' products: 901, 905, 910
		// The modulo maps any pager position back onto the three slides, e.g. current item 4 gives
		// index 1 and so ￥99.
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
		// A second tap on the same product raises that row's count rather than adding a row, so
		// the badge still reads 1.
		App.click(apples, R.id.payright);
		assertEquals("1", badge(apples));
		// Finishing the product screen lets the next tile start a new FruitView that App.next can
		// pick up.
		apples.finish();
		App.click(m, R.id.fruit5);
		FruitView oranges = App.next(FruitView.class);
		App.click(oranges, R.id.payright);
		assertEquals("2", badge(oranges));
		// The main screen's badge shows the same row count as the product screen's.
		assertEquals("2", badge(m));
		ShoppingCart cart = cart(oranges);
		// Two apples at 39 make 78, so the total of 123 leaves 45 for the single orange row; row 0
		// holds the apples with count 2.
		assertEquals("123", total(cart));
		assertEquals("2", App.text(row(cart, 0), R.id.number1));
		assertEquals("1", App.text(row(cart, 1), R.id.number1));
	}

	// 23: counts (never below 1) and total; the sign-in asked for; the order reaches the server
	@Test
	public void cartOrderReachesServer() throws Exception {
		MainActivity m = main();
		// The user id that main() gave this device; the address set-up and every backend lookup
		// below are keyed by it.
		String uuid = MainActivity.uuid;
		// A default address is put on the server first, so the cart's address line can fill in and
		// the order carries it.
		address(uuid);
		ShoppingCart cart = cartWithApples(m);
		// Plus raises the count from 1 to 2, so the total becomes 2 × 39 = 78.
		App.click(row(cart, 0).findViewById(R.id.plus1));
		assertEquals("78", total(cart));
		// Two minus taps from 2 stop at 1: the second tap must leave the count at one, and the
		// total goes back to 39.
		App.click(row(cart, 0).findViewById(R.id.sign1));
		App.click(row(cart, 0).findViewById(R.id.sign1));
		assertEquals("1", App.text(row(cart, 0), R.id.number1));
		assertEquals("39", total(cart));
		View pay = cart.findViewById(R.id.pay);
		// Pay stays unclickable until a service time is picked.
		assertFalse(pay.isClickable());
		pickTime(cart);
		assertTrue(pay.isClickable());
		App.click(pay);
		// Without a signed-in user the tap only shows the sign-in toast and opens the sign-in
		// screen, which signIn then completes.
		assertEquals("请先登录后再下单", App.toast());
		App.signIn(App.next(RegisterView.class));
		App.click(pay);
		// App.answer presses the confirm dialog's positive button and hands back its message for
		// the check.
		assertEquals("主人，确定要预约吗？", App.answer(DialogInterface.BUTTON_POSITIVE));
		// The cart finishes only once the order has been placed, so waiting for that comes before
		// reading the backend.
		App.until(cart::isFinishing);
		List<JSONObject> orders = App.backend.orders(uuid);
		assertEquals(1, orders.size());
		JSONObject o = orders.get(0);
		// The stored order must carry the cart's service code, the single apple's 39, the default
		// address with its detail appended, and one unit of item 901.
		assertEquals("09", o.getString("service_code"));
		assertEquals(39, o.getInt("order_amount"));
		assertEquals("文三路90号3单元", o.getString("address"));
		JSONObject item = o.getJSONArray("items").getJSONObject(0);
		assertEquals(901, item.getInt("item_id"));
		assertEquals(1, item.getInt("unit_number"));
		// Placing the order moves the main screen's pager to index 2, where the new order's row
		// must turn up by its code.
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
		// A tap on the row's holder offers removal; accepting it must empty the list and zero the
		// total.
		App.click(row(cart, 0).findViewById(R.id.holder));
		assertEquals("从购物车中移除", App.answer(DialogInterface.BUTTON_POSITIVE));
		assertEquals(0, ((ListView) cart.findViewById(R.id.fruit_list)).getAdapter().getCount());
		assertEquals("0", total(cart));
		// With no rows left, pay only shows the refusal toast, and the backend confirms no order
		// was posted.
		App.click(cart, R.id.pay);
		assertEquals("请选择至少一个商品", App.toast());
		assertEquals(0, App.backend.orders(uuid).size());
	}

	// 24: the sign-in prompt; after signing in, pages of 6 up to all 8 orders; pull down shows a new one
	@Test
	public void orderListPagesAndRefreshes() throws Exception {
		MainActivity m = main();
		App.click(m, R.id.id_indicator_three);
		// Before sign-in the orders tab shows its sign-in prompt.
		assertEquals(View.VISIBLE, m.findViewById(R.id.prompt_lin).getVisibility());
		// Eight orders are seeded before sign-in, so the first load has more than one page to
		// give.
		for (int i = 0; i < 8; i++)
			App.order("01", "{item_id:101}");
		App.click(m, R.id.login_button);
		App.signIn(App.next(RegisterView.class));
		ListView list = orderList(m);
		// The first page brings at least 6 rows, after which the prompt is gone.
		App.until(() -> orders(list).getCount() >= 6);
		assertEquals(View.GONE, m.findViewById(R.id.prompt_lin).getVisibility());
		// Selecting row 5 scrolls to the end of the first page, which must load the next page and
		// bring all 8.
		list.setSelection(5);
		App.until(() -> orders(list).getCount() == 8);
		// A further order made after the list has loaded can only appear through a refresh.
		int newest = App.order("05", "{item_id:501}");
		list.setSelection(0);
		// The condition never holds, so this waits its full 200 and lets the scroll back to the
		// top settle before the pull.
		App.settle(() -> false, 200);
		App.pull(m.findViewById(R.id.pull_refresh_list), 400);
		// The refresh reloads from the first page: the newest order comes first and the list is
		// back to 6 rows, not 9.
		App.until(() -> ((OrderBean) orders(list).getItem(0)).getId() == newest);
		assertEquals(6, orders(list).getCount());
	}

	// 25: the waiting order's cancel; the server cancels it, the list shows the empty image
	@Test
	public void cancelWaitingOrder() throws Exception {
		MainActivity m = main();
		// A newly placed order is still waiting, so its row's pay button acts as cancel.
		int id = App.order("01", "{item_id:101}");
		ListView list = App.signedInList(m);
		App.click(row(list, code(id)).findViewById(R.id.pay));
		assertEquals(m.getString(R.string.order_cancel_confirm), App.answer(DialogInterface.BUTTON_POSITIVE));
		// The cancelled order was the user's only one, so the list gives way to the empty picture.
		App.until(() -> m.findViewById(R.id.order_null_img).getVisibility() == View.VISIBLE);
		// The server's stored status for the order must now read 99.
		assertEquals(99, status(id));
	}

	// 26: confirming a finished service moves it on and opens payment with the service's code;
	// with fewer points than the discount the points box is off; Alipay paid goes to evaluation
	@Test
	public void confirmFinishedServiceThenPay() throws Exception {
		MainActivity m = main();
		// App.done marks the seeded order finished, so its row's button confirms the service
		// instead of cancelling.
		int id = App.done(App.order("01", "{item_id:101}"));
		ListView list = App.signedInList(m);
		App.click(row(list, code(id)).findViewById(R.id.pay));
		// Confirming starts SelectPayView; the test waits for that intent so it can build the
		// activity itself step by step.
		App.until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		// the points box is tapped as the screen opens, before its order has arrived
		ActivityController<SelectPayView> opening = Robolectric.buildActivity(SelectPayView.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).create();
		// Only create() has run, so this tap on the points box lands before the order's amounts
		// have arrived.
		opening.get().findViewById(R.id.isdiscount).performClick();
		SelectPayView pay = opening.start().postCreate(null).resume().visible().get();
		// The confirm has moved the order on the server to status 6.
		assertEquals(6, status(id));
		assertEquals("01", pay.getIntent().getStringExtra("code"));
		// The amount arrives asynchronously, so the test waits for ￥90.0 before checking the
		// points box.
		App.until(() -> App.text(pay, R.id.money).equals("￥90.0"));
		// The early tap must not leave the box enabled once the user's points turn out to be too
		// few.
		assertFalse(pay.findViewById(R.id.isdiscount).isEnabled());
		// PayTask is switched to paid for this test only; the finally puts it back to false even
		// when an assertion fails.
		PayTask.setPaid(true);
		try {
			// ali_rel chooses Alipay before pay is tapped.
			App.click(pay, R.id.ali_rel);
			App.click(pay, R.id.pay);
			assertEquals("您确定用支付宝支付么", App.answer(DialogInterface.BUTTON_POSITIVE));
			App.until(() -> "支付成功".equals(App.toast()));
		} finally {
			PayTask.setPaid(false);
		}
		// The evaluation screen receives the service code under the key serviceCode.
		EvaluationView e = App.next(EvaluationView.class);
		assertEquals("01", e.getIntent().getStringExtra("serviceCode"));
	}

	// 27: points lower the amount and are spent once; WeChat and Alipay leave the order unpaid;
	// cash pays it
	@Test
	public void payWithPointsWalletsAndCash() throws Exception {
		MainActivity m = main();
		String uuid = MainActivity.uuid;
		// The invite call on the user's record is made before the order's payment loads, so the
		// points box can be enabled.
		App.call("PUT", "/app/users/" + uuid + "/invite", "{}");
		// App.confirmed moves the seeded order on, so its row's button opens payment.
		int id = App.confirmed(App.order("05", "{item_id:501}"));
		ListView list = App.signedInList(m);
		App.click(row(list, code(id)).findViewById(R.id.pay));
		SelectPayView pay = App.next(SelectPayView.class);
		TextView money = (TextView) pay.findViewById(R.id.money);
		// The amount and the points box load separately, so the test waits for both.
		App.until(() -> money.getText().toString().equals("￥25.0") && pay.findViewById(R.id.isdiscount).isEnabled());
		App.click(pay, R.id.isdiscount);
		// Ticking the points box lowers ￥25.0 to ￥23.0.
		assertEquals("￥23.0", money.getText().toString());

		// The default method is the one the dialog names as WeChat.
		App.click(pay, R.id.pay);
		assertEquals("您确定用微信支付么", App.answer(DialogInterface.BUTTON_POSITIVE));
		WXPayEntryActivity wx = App.next(WXPayEntryActivity.class);
		// The WeChat result screen finishes at once while payment stays open, and the user still
		// has 8 points.
		assertTrue(wx.isFinishing());
		assertFalse(pay.isFinishing());
		assertEquals(8, App.backend.user(uuid).getInt("integral_amount"));

		App.click(pay, R.id.ali_rel);
		App.click(pay, R.id.pay);
		App.answer(DialogInterface.BUTTON_POSITIVE);
		App.until(() -> "支付取消".equals(App.toast()));
		// A cancelled Alipay leaves the order's finish flag at 0.
		assertEquals(0, App.backend.orders(uuid).get(0).getInt("finish"));

		// more_pay reveals the other methods and gone_pay picks the one the dialog names as cash.
		App.click(pay, R.id.more_pay);
		App.click(pay, R.id.gone_pay);
		App.click(pay, R.id.pay);
		assertEquals("您确定用现金支付么？", App.answer(DialogInterface.BUTTON_POSITIVE));
		App.next(EvaluationView.class);
		// Cash sets finish to 1, and the points are still 8 after this second use of the points
		// box.
		assertEquals(1, App.backend.orders(uuid).get(0).getInt("finish"));
		assertEquals(8, App.backend.user(uuid).getInt("integral_amount"));
	}

	// 27: the partner's dry cleaning is paid as a service fee, without points
	@Test
	public void partnerDryCleaningPaysServiceFee() throws Exception {
		MainActivity m = main();
		// An order of service 10 made through the partner.
		int id = App.confirmed(App.order("10", "{item_id:1001}"));
		ListView list = App.signedInList(m);
		App.click(row(list, code(id)).findViewById(R.id.pay));
		SelectPayView pay = App.next(SelectPayView.class);
		// The service-fee label appears once the order has loaded, and only then is the amount
		// read.
		App.until(() -> App.texts(pay).contains("服务费用"));
		assertEquals("￥20.0", App.text(pay, R.id.money));
		// The discount row is hidden, so no points can be applied to this fee.
		assertEquals(View.GONE, pay.findViewById(R.id.discount).getVisibility());
	}

	// OrderAdapter: a row view reused for a dispatched order keeps no cancel of the order it showed
	@Test
	public void reusedRowOfDispatchedOrderCancelsNothing() throws Exception {
		MainActivity m = main();
		// Both orders start waiting, so both rows show a cancel button.
		int a = App.order("01", "{item_id:101}"), b = App.order("01", "{item_id:101}");
		ListView list = App.signedInList(m);
		App.until(() -> list.getChildCount() == 2);
		View second = list.getChildAt(1); // a's row
		// b is dispatched on the server before the refresh, so its row must offer no cancel.
		App.backend.dispatch(b, 1);
		// A third order pushes the rows down by one, so the view that showed a is reused for b.
		App.order("01", "{item_id:101}");
		App.pull(m.findViewById(R.id.pull_refresh_list), 400);
		App.until(() -> list.getChildCount() == 3);
		// assertSame proves the very same row view object now shows b's code.
		assertSame(second, list.getChildAt(1)); // now b's row
		assertEquals(code(b), App.text(second, R.id.number));
		Dialog before = ShadowDialog.getLatestDialog();
		App.click(second.findViewById(R.id.pay));
		Dialog after = ShadowDialog.getLatestDialog();
		// Either no new dialog appeared, or the latest one is not showing; no cancel prompt may
		// open for b.
		assertTrue(after == before || !after.isShowing());
		// a keeps status 1, so the tap did not cancel the order the reused view used to show.
		assertEquals(1, status(a));
	}

	// ---- helpers ----

	/** A new device, so a new user on the shared backend; then the app from its start. */
	static MainActivity main() throws Exception {
		// A fresh device, a fixed location and the guide marked seen, so App.start lands straight
		// on the main screen.
		App.device();
		App.locate(39.9, 116.4);
		App.seenGuide();
		return App.start(MainActivity.class);
	}

	/**
	 * Puts one apple row in the cart and opens it, returning only after the address line has left
	 * its placeholder text.
	 */
	static ShoppingCart cartWithApples(MainActivity m) throws Exception {
		App.click(m, R.id.id_indicator_two);
		App.click(m, R.id.fruit4);
		FruitView f = App.next(FruitView.class);
		App.click(f, R.id.payright);
		ShoppingCart cart = cart(f);
		App.until(() -> !"请选择服务地址".equals(App.text(cart, R.id.address_left)));
		return cart;
	}

	/** The toolbar's cart. */
	static ShoppingCart cart(Activity a) {
		// Taps the toolbar's cart menu item through the Robolectric shadow; the cart opens as a
		// new activity.
		shadowOf(a).clickMenuItem(R.id.shopping_car);
		return App.next(ShoppingCart.class);
	}

	static void pickTime(ShoppingCart cart) {
		App.click(cart, R.id.time_rel);
		// The time picker is the latest dialog; its confirm button accepts the date it opens with.
		App.click(ShadowDialog.getLatestDialog().findViewById(R.id.date_confirm));
	}

	static String badge(Activity a) {
		MenuItem item = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.shopping_car);
		// Null covers a menu item with no action view, no badge view, or a hidden badge, so null
		// means no count is shown, not zero.
		TextView t = item.getActionView() == null ? null : (TextView) item.getActionView().findViewById(R.id.menu_badge);
		return t == null || t.getVisibility() != View.VISIBLE ? null : t.getText().toString();
	}

	static String total(ShoppingCart cart) {
		// The total is the money view inside the pay button's parent, not looked up across the
		// whole screen.
		return App.text((View) cart.findViewById(R.id.pay).getParent(), R.id.money);
	}

	static View row(Activity cart, int i) {
		// getChildAt only reaches rows on screen, so i is a visible position, not an adapter
		// index.
		return ((ListView) cart.findViewById(R.id.fruit_list)).getChildAt(i);
	}

	static ListView orderList(MainActivity m) {
		// The pull-to-refresh wrapper holds the ListView that carries the rows.
		return ((PullToRefreshListView) m.findViewById(R.id.pull_refresh_list)).getRefreshableView();
	}

	/** The order list's own adapter, without the loading footer. */
	static ListAdapter orders(ListView list) {
		ListAdapter a = list.getAdapter();
		// A footer makes ListView wrap the adapter in a HeaderViewListAdapter; unwrapping it gives
		// counts and items without the footer.
		return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
	}

	/** The order list's row that shows the order code, or null. */
	static View row(ListView list, String code) {
		// Only rows on screen are searched, so an order not loaded or scrolled away gives null,
		// which callers poll with App.until.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = (TextView) list.getChildAt(i).findViewById(R.id.number);
			if (t != null && t.getText().toString().equals(code))
				return list.getChildAt(i);
		}
		return null;
	}

	// ---- setting up on the server, with the device's token ----

	/** A default address for the user. */
	static void address(String uuid) throws Exception {
		// The address and its detail are posted separately; the placed order is expected to join
		// them.
		JSONObject a = new JSONObject().put("position", "30.27,120.15").put("province", "浙江省").put("city", "杭州").put("address", "文三路90号").put("address_detail", "3单元");
		// The POST returns the new address's id, which the PUT then makes the user's default.
		int id = App.call("POST", "/app/users/" + uuid + "/addresses", a.toString()).getInt("id");
		App.call("PUT", "/app/users/" + uuid + "/addresses/" + id + "/default", "{}");
	}

	static String code(int id) throws Exception {
		// Searches the current device user's orders; an unknown id fails the test with an
		// AssertionError.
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
}
