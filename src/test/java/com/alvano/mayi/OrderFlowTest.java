/*
 * Robolectric tests for the order tab's later steps: evaluating a paid order, sharing it through
 * WeChat, order details with their staff and cards, and order history with paging. setUp starts
 * MainActivity on a fresh, located device and keeps its uuid, which the tests use to read the
 * backend's orders. The server's part (paid, evaluated) moves orders forward through the App.call
 * API. The user's part clicks rows and icons, and wechatAnswers plays WeChat's reply to a share
 * request. Rows are found by adapter position, converted to child indexes.
 */
package com.alvano.mayi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvano.mayi.bean.HistoryOrderBean;
import com.alvano.mayi.ui.pulltorefresh.PullToRefreshListView;
import com.alvano.mayi.view.EmployeeView;
import com.alvano.mayi.view.EvaluationView;
import com.alvano.mayi.view.HistoryView;
import com.alvano.mayi.view.ImagePagerActivity;
import com.alvano.mayi.view.MainActivity;
import com.alvano.mayi.view.OrderInfoView;
import com.alvano.mayi.wxapi.WXEntryActivity;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 28–32: evaluate, share ("晒单"), order details, staff and their cards, order history. */
@RunWith(RobolectricTestRunner.class)
public class OrderFlowTest {
	private MainActivity main;
	/**
	 * Read from MainActivity.uuid only after start has run.
	 */
	private String uuid;

	@Before
	public void setUp() throws Exception {
		// a device of its own, so that the user and the orders are this test's alone
		App.device();
		App.locate(30.27, 120.15);
		App.seenGuide();
		main = App.start(MainActivity.class);
		uuid = MainActivity.uuid;
	}

	@After
	public void end() {
		App.end();
	}

	// 28: a paid order is evaluated on the third tab; with the share box left empty nothing goes to WeChat
	@Test
	public void evaluateAPaidOrder() throws Exception {
		// A paid order's row icon leads to EvaluationView.
		paid(App.order("01", "{item_id:101}"));
		ListView list = App.signedInList(main);
		App.click(icon(list, 0));
		EvaluationView e = App.next(EvaluationView.class);
		// The third child of the rating strip is picked. The hint then asks what was unsatisfying,
		// and the server records evaluation 1.
		App.click(((ViewGroup) e.findViewById(R.id.id_indicator)).getChildAt(2));
		assertEquals("对于我们的服务，哪方面让您不满意呢，提出建议我们将做的更好", ((TextView) e.findViewById(R.id.input)).getHint().toString());
		App.click(e, R.id.tijiao);
		App.until(e::isFinishing);
		JSONObject o = App.backend.orders(uuid).get(0);
		assertEquals(1, o.getInt("evaluate"));
		assertEquals(1, o.getInt("evaluation"));
		// After evaluating, the row's icon turns to share_order. With the share box unchecked, no
		// activity is started and share stays 0.
		App.until(() -> shadowOf(((ImageView) icon(list, 0)).getDrawable()).getCreatedFromResId() == R.mipmap.share_order);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertEquals(0, o.getInt("share"));
	}

	// 29: an evaluated order's share icon; WeChat's cancel keeps it, a share makes it shared and takes its row away
	@Test
	public void shareAnEvaluatedOrder() throws Exception {
		evaluated(App.order("05", "{item_id:501}"));
		ListView list = App.signedInList(main);
		App.click(icon(list, 0));
		// A cancel answer keeps the order unshared and keeps its row in the list.
		wechatAnswers(BaseResp.ErrCode.ERR_USER_CANCEL);
		assertEquals("取消晒单", App.toast());
		assertEquals(0, App.backend.orders(uuid).get(0).getInt("share"));
		assertEquals(1, list.getCount());

		App.click(icon(list, 0));
		// An OK answer marks the order shared on the server, removes its row, and adds 5 points.
		wechatAnswers(BaseResp.ErrCode.ERR_OK);
		App.until(() -> list.getCount() == 0);
		assertEquals("分享成功", App.toast());
		assertEquals(1, App.backend.orders(uuid).get(0).getInt("share"));
		assertEquals(5, App.backend.user(uuid).getInt("integral_amount"));
	}

	// 28 with the share box, 29 from the evaluation: the shared order leaves the list, not the row above it
	@Test
	public void evaluateAndShareTakesAwayThatOrder() throws Exception {
		int shared = paid(App.order("02", "{item_id:201}"));
		int waiting = App.order("08", "{item_id:801}");
		ListView list = App.signedInList(main);
		// The backend lists the orders in creation order, while the list shows the later, waiting
		// order in row 0. That is why the shared order is clicked at row 1.
		assertEquals(2, list.getCount());
		App.click(icon(list, 1));
		EvaluationView e = App.next(EvaluationView.class);
		// Checking the share box makes the submit go on to WeChat once the evaluation is saved.
		App.click(e, R.id.isshare);
		App.click(e, R.id.tijiao);
		wechatAnswers(BaseResp.ErrCode.ERR_OK);
		App.until(() -> list.getCount() == 1);
		assertEquals("分享成功", App.toast());
		JSONObject o = App.backend.orders(uuid).get(0);
		assertEquals(shared, o.getInt("id"));
		// No rating is clicked here, and the server records evaluation 3.
		assertEquals(3, o.getInt("evaluation"));
		assertEquals(1, o.getInt("share"));
		// The remaining row must be the waiting order, which shows that the row taken away was the
		// shared one and not its neighbour.
		assertEquals(App.backend.orders(uuid).get(1).getString("order_code"), rowText(list, 0, R.id.number));
		assertEquals(waiting, App.backend.orders(uuid).get(1).getInt("id"));
	}

	// a server that refuses the evaluation keeps the screen open and shares nothing
	@Test
	public void refusedEvaluationKeepsTheScreen() throws Exception {
		int id = paid(App.order("06", "{item_id:601}"));
		ListView list = App.signedInList(main);
		App.click(icon(list, 0));
		EvaluationView e = App.next(EvaluationView.class);
		// The order is evaluated through the API first, so the app's own submit is refused.
		App.call("PUT", "/app/orders/" + id + "/evaluate", "{number:2}");
		App.click(e, R.id.isshare);
		App.click(e, R.id.tijiao);
		// A longer 1000 ms wait gives the refused request time to settle before checking that
		// nothing moved.
		App.settle(() -> false, 1000);
		assertFalse(e.isFinishing());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertEquals(2, App.backend.orders(uuid).get(0).getInt("evaluation"));
	}

	// 30, 31: a row opens the order's details with its staff; a staff row opens the staff card, and a card picture the pager at it
	@Test
	public void orderDetailsStaffAndCards() throws Exception {
		// Two items with unit counts. Details list them as name, " X ", count, joined by " , ".
		int id = App.order("02", "{item_id:201,unit_number:2},{item_id:202,unit_number:1}");
		// Assigns staff to the order, so the details show one staff row.
		App.backend.dispatch(id, 1);
		ListView list = App.signedInList(main);
		App.tap(list, 0);
		OrderInfoView info = App.next(OrderInfoView.class);
		App.until(() -> App.text(info, R.id.info).length() > 0);
		assertEquals(App.backend.orders(uuid).get(0).getString("order_code"), App.text(info, R.id.order));
		assertEquals("空调清洗", App.text(info, R.id.type));
		assertEquals("2030/01/02 09:30:00", App.text(info, R.id.time));
		assertEquals("西湖区文三路1号", App.text(info, R.id.location));
		assertEquals("挂机 X 2 , 柜机 X 1", App.text(info, R.id.info));
		ListView staff = (ListView) info.findViewById(R.id.employee);
		App.until(() -> staff.getChildCount() == 1);
		assertEquals("工号：A001", rowText(staff, 0, R.id.employee_code));

		App.tap(staff, 0);
		EmployeeView emp = App.next(EmployeeView.class);
		App.until(() -> App.text(emp, R.id.name).length() > 0);
		assertEquals("张师傅", App.text(emp, R.id.name));
		assertEquals("A001", App.text(emp, R.id.employee_id));
		// The first work card opens the pager on image 0 of two, with the URLs passed as the
		// image_urls extra.
		App.click(emp, R.id.workcard1);
		ImagePagerActivity pager = App.next(ImagePagerActivity.class);
		ViewPager vp = (ViewPager) pager.findViewById(R.id.pager);
		assertEquals(2, vp.getAdapter().getCount());
		assertEquals(0, vp.getCurrentItem());
		assertTrue(pager.getIntent().getStringArrayExtra("image_urls")[0].endsWith("/img/work-1a.png"));
	}

	// 30: a moving order shows where from and where to in place of its address
	@Test
	public void movingOrderDetailsShowTheWay() throws Exception {
		// expand is a JSON string nested inside the JSON body. Its origin and destination replace
		// the address in the location field, on two lines.
		App.call("POST", "/app/orders", "{service_code:'04',reserve_time:'20300102093000',address:'文三路1号',items:[{item_id:401}],"
				+ "expand:'{\"move_house_origin\":\"文三路1号\",\"move_house_destination\":\"延安路2号\",\"move_house_distance\":5}'}");
		App.tap(App.signedInList(main), 0);
		OrderInfoView info = App.next(OrderInfoView.class);
		App.until(() -> App.text(info, R.id.info).length() > 0);
		assertEquals("从 文三路1号\n搬到 延安路2号", App.text(info, R.id.location));
		assertEquals("搬家服务", App.text(info, R.id.type));
	}

	// 32: the order tab's history menu: nothing yet shows the empty picture; later the cancelled and shared orders, newest first
	@Test
	public void orderHistory() throws Exception {
		HistoryView h = history();
		// With no history, the empty picture shows and the list is hidden.
		App.until(() -> h.findViewById(R.id.order_null_img).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, h.findViewById(R.id.pull_refresh_list).getVisibility());
		h.finish();

		// A cancelled order, a shared one and a waiting one are made. Only the first two belong in
		// history.
		int cancelled = App.order("01", "{item_id:101}");
		App.call("PUT", "/app/orders/" + cancelled + "/cancel", "{user_id:'" + uuid + "'}");
		int shared = evaluated(App.order("03", "{item_id:301}"));
		App.call("PUT", "/app/orders/" + shared + "/share", "{user_id:'" + uuid + "'}");
		App.order("08", "{item_id:801}");
		HistoryView h2 = history();
		ListView list = ((PullToRefreshListView) h2.findViewById(R.id.pull_refresh_list)).getRefreshableView();
		App.until(() -> list.getChildCount() == 2);
		// The later, shared order comes first. The cancelled order is row 1 and opens its own
		// details, matching the backend's first order.
		assertEquals("新居开荒", rowText(list, 0, R.id.type));
		assertEquals("已完成", rowText(list, 0, R.id.status));
		assertEquals("已取消", rowText(list, 1, R.id.status));
		assertEquals("2030/01/02 09:30:00", rowText(list, 1, R.id.time));
		App.tap(list, 1);
		OrderInfoView info = App.next(OrderInfoView.class);
		App.until(() -> App.text(info, R.id.order).length() > 0);
		assertEquals(App.backend.orders(uuid).get(0).getString("order_code"), App.text(info, R.id.order));
	}

	// 32: history comes in pages of six; the seventh order arrives when the list is scrolled to its end
	@Test
	public void historyPagesOnScroll() throws Exception {
		for (int i = 0; i < 7; i++)
			App.call("PUT", "/app/orders/" + App.order("08", "{item_id:801}") + "/cancel", "{}");
		HistoryView h = history();
		ListView list = ((PullToRefreshListView) h.findViewById(R.id.pull_refresh_list)).getRefreshableView();
		App.until(() -> list.getAdapter() != null && list.getCount() == 6);
		// Selecting the sixth row reaches the list's end, which loads the next page. Once all
		// seven are loaded, the footer is removed.
		list.setSelection(5);
		App.until(() -> list.getCount() == 7 && list.getFooterViewsCount() == 0);
		// The extra item is the oldest, so it is the backend's first order.
		assertEquals(App.backend.orders(uuid).get(0).getString("order_code"), ((HistoryOrderBean) list.getItemAtPosition(6)).getOrder_code());
	}

	// ---- the user's part ----

	/** The order tab's 历史订单 menu item. */
	private HistoryView history() {
		App.click(main, R.id.id_indicator_three);
		App.click(main, R.id.order_history);
		return App.next(HistoryView.class);
	}

	/** WeChat, asked to share, answers as its user chose. */
	private static void wechatAnswers(int errCode) {
		Intent[] i = new Intent[1];
		// A one-element array lets the lambda store the captured intent, since locals used in
		// lambdas must be effectively final.
		App.until(() -> (i[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		assertEquals(WXEntryActivity.class.getName(), i[0].getComponent().getClassName());
		// The reply is built from the request's own extras, then given the chosen errCode.
		// WXEntryActivity is then started again with that reply as it would arrive from WeChat.
		SendMessageToWX.Resp r = new SendMessageToWX.Resp(i[0].getExtras());
		r.errCode = errCode;
		Bundle b = new Bundle();
		r.toBundle(b);
		Robolectric.buildActivity(WXEntryActivity.class, i[0].putExtras(b)).setup();
		// A condition that never holds makes settle wait 300 ms for the app to process the reply.
		App.settle(() -> false, 300);
	}

	private static View icon(ListView l, int row) {
		// row is an adapter position. Subtracting the first visible position gives the child
		// index: row 7 with row 5 first on screen is child 2.
		return l.getChildAt(row - l.getFirstVisiblePosition()).findViewById(R.id.pay);
	}

	private static String rowText(ListView l, int row, int id) {
		return App.text(l.getChildAt(row - l.getFirstVisiblePosition()), id);
	}

	// ---- the server's part ----

	/** The back office's dispatch and work, then the user's confirmation and cash payment. */
	private int paid(int id) throws Exception {
		// confirmed returns the id, which is used in the path. The prepay and cash payment follow
		// it, in that order.
		App.call("PUT", "/app/orders/" + App.confirmed(id) + "/prepay", "{pay_type:3,discount_use:0}");
		App.call("PUT", "/app/orders/" + id + "/cashpay", "{}");
		return id;
	}

	private int evaluated(int id) throws Exception {
		// Evaluates with score 3 after paying, so the order is ready to be shared.
		App.call("PUT", "/app/orders/" + paid(id) + "/evaluate", "{number:3}");
		return id;
	}
}
