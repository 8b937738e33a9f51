/*
 * Robolectric tests for the Me tab: sign-in by SMS code, WeChat sign-in and the official account,
 * the hotline, sharing a finished order, telling a friend, the points list, about, and feedback.
 * setUp gives each test a fresh device, and so a fresh user, and keeps the Backend for direct
 * reads of users, orders, SMS codes and suggestions. Most tests open the Me tab with meTab, act
 * through the App helper, and check both the toasts and the server's records for SplashyView.uuid.
 * find locates views by their exact text, for menu items without a known id.
 */
package com.alvano.mayi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvano.mayi.ui.pulltorefresh.PullToRefreshListView;
import com.alvano.mayi.view.AboutUsView;
import com.alvano.mayi.view.FeedbackView;
import com.alvano.mayi.view.IndexWebView;
import com.alvano.mayi.view.MainActivity;
import com.alvano.mayi.view.PreferentialEnvelopeView;
import com.alvano.mayi.view.RegisterView;
import com.alvano.mayi.view.ShareFriendView;
import com.alvano.mayi.view.SplashyView;
import com.alvano.mayi.view.TellFriendView;
import com.alvano.mayi.wxapi.WXEntryActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

/** Jobs 33–40: the me tab, sign-in, WeChat, hotline, sharing, tell a friend, points, about and feedback. */
@RunWith(RobolectricTestRunner.class)
public class MeTest {
	/**
	 * Read by the tests to look up server records, SMS codes and the port that image and page URLs
	 * are built from.
	 */
	private Backend backend;

	@Before
	public void setUp() throws Exception {
		backend = App.backend();
		App.seenGuide();
		// 每个测试一台新设备，即服务器上一个新用户
		App.device();
	}

	@After
	public void end() {
		App.end();
	}

	// 33
	@Test
	public void meTabShowsHotlineWeChatNameAndPhoneOnceSignedIn() throws Exception {
		// The avatar is served by the test backend on its own port, so the URL is built from
		// backend.port().
		String image = "http://127.0.0.1:" + backend.port() + "/img/avatar.png";
		// The preferences are written before MainActivity starts, so the Me tab reads this name
		// and picture when it is built.
		RuntimeEnvironment.getApplication().getSharedPreferences("login_info", 0).edit().putString("login_name", "阿蚁").putString("login_image", image).apply();
		MainActivity main = meTab();
		assertEquals("400-800-6000", App.text(main, R.id.phone_number));
		assertEquals("登录/注册", App.text(main, R.id.tv_me_name));
		assertEquals("阿蚁", App.text(main, R.id.wx_name));
		ImageView pic = (ImageView) main.findViewById(R.id.circle_pic);
		// The picture loads asynchronously, so the test waits until the ImageView holds a real
		// bitmap.
		App.until(() -> pic.getDrawable() instanceof BitmapDrawable);
		assertEquals(96, ((BitmapDrawable) pic.getDrawable()).getBitmap().getWidth());

		// The phone is bound on the server, and a new MainActivity must then show it in place of
		// the sign-in prompt.
		App.call("PUT", "/app/users/" + SplashyView.uuid + "/phone", "{\"phone\":\"13900000033\"}");
		main = meTab();
		assertEquals("13900000033", App.text(main, R.id.tv_me_name));
		// 已登录时点名字不再去登录
		App.click(main, R.id.tv_me_name);
		// When signed in, tapping the name must start nothing.
		assertNull(App.next(1));
	}

	// 34
	@Test
	public void signInWithSmsCodeBindsThePhone() throws Exception {
		MainActivity main = meTab();
		assertEquals(View.VISIBLE, main.findViewById(R.id.prompt_lin).getVisibility());
		App.click(main, R.id.tv_me_name);
		RegisterView reg = App.next(RegisterView.class);
		App.type(reg, R.id.tel, "13800000034");
		App.click(reg, R.id.getcode);
		TextView getcode = (TextView) reg.findViewById(R.id.getcode);
		// After a code is requested, the button becomes a countdown of digits followed by 秒 and
		// stops taking clicks.
		assertTrue(getcode.getText().toString(), getcode.getText().toString().matches("\\d+秒"));
		assertFalse(getcode.isClickable());
		// The code is read from the backend once it exists, after a further 300 ms wait for the
		// reply to reach the screen.
		App.until(() -> backend.randcode("13800000034") != null);
		App.settle(() -> false, 300);
		App.type(reg, R.id.pass, backend.randcode("13800000034"));
		App.click(reg, R.id.yz);
		App.until(reg::isFinishing);
		assertEquals("绑定成功", App.toast());
		// The sign-in screen returns result code 2, and the already open MainActivity updates its
		// name without being restarted.
		assertEquals(2, shadowOf(reg).getResultCode());
		assertEquals("13800000034", backend.user(SplashyView.uuid).getString("phone"));
		assertEquals("13800000034", App.text(main, R.id.tv_me_name));
		// 订单页不再提示登录
		App.until(() -> main.findViewById(R.id.prompt_lin).getVisibility() == View.GONE);
	}

	// 34: the checks, from the order tab's sign-in button, and the agreement
	@Test
	public void signInChecksAndAgreement() throws Exception {
		// The start, from the order tab, shows that its login_button opens the same RegisterView.
		MainActivity main = App.start(MainActivity.class);
		App.click(main, R.id.id_indicator_three);
		App.click(main, R.id.login_button);
		RegisterView reg = App.next(RegisterView.class);
		// The checks run in order: verifying before any code is requested, requesting with an
		// empty phone, then requesting with a malformed number.
		App.click(reg, R.id.yz);
		assertEquals("请先获取验证码", App.toast());
		App.click(reg, R.id.getcode);
		assertEquals("请输入手机号码", App.toast());
		App.type(reg, R.id.tel, "15400000034");
		App.click(reg, R.id.getcode);
		assertEquals("手机号码格式不正确", App.toast());
		// A refused number leaves the button clickable, and no code is issued for it.
		assertTrue(reg.findViewById(R.id.getcode).isClickable());
		assertNull(backend.randcode("15400000034"));

		App.type(reg, R.id.tel, "15900000034");
		App.click(reg, R.id.getcode);
		App.until(() -> backend.randcode("15900000034") != null);
		App.settle(() -> false, 300);
		App.click(reg, R.id.yz);
		assertEquals("请输入验证码", App.toast());
		String code = backend.randcode("15900000034");
		// The wrong code is chosen to differ from the real one: "111111" if the real one is
		// "000000", and "000000" otherwise.
		App.type(reg, R.id.pass, code.equals("000000") ? "111111" : "000000");
		App.click(reg, R.id.yz);
		assertEquals("验证码错误，请重新输入", App.toast());
		App.settle(() -> false, 300);
		assertFalse(reg.isFinishing());
		// The phone stays JSON null, which optString renders as "null".
		assertEquals("null", backend.user(SplashyView.uuid).optString("phone"));

		// The agreement opens in IndexWebView, with the title passed as an intent extra and a page
		// served by the backend.
		App.click(reg, R.id.agreement);
		IndexWebView web = App.next(IndexWebView.class);
		assertEquals("用户协议", web.getIntent().getStringExtra("title"));
		assertEquals("http://127.0.0.1:" + backend.port() + "/pages/protocol.html",
				shadowOf((android.webkit.WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	// 35
	@Test
	public void weChatSignInIsRefusedAndTheOfficialAccountAsksNothing() throws Exception {
		MainActivity main = meTab();
		App.click(main, R.id.wei_chat);
		App.next(WXEntryActivity.class);
		assertEquals("授权被拒绝", App.toast());
		// A refused authorization stores no login_id on the device and sets no unionid on the
		// server.
		assertNull(RuntimeEnvironment.getApplication().getSharedPreferences("login_info", 0).getString("login_id", null));
		assertTrue(backend.user(SplashyView.uuid).isNull("unionid"));
		// 首页菜单的微信也一样
		App.click(main, R.id.id_indicator_one);
		// Toasts are cleared so App.toast reads the one from this second attempt.
		ShadowToast.reset();
		App.click(find(main, "微信"));
		App.next(WXEntryActivity.class);
		assertEquals("授权被拒绝", App.toast());

		// 已有微信登录：打开公众号，微信不作答
		RuntimeEnvironment.getApplication().getSharedPreferences("login_info", 0).edit().putString("login_id", "o-35").apply();
		App.click(find(main, "微信"));
		App.click(main, R.id.id_indicator_four);
		App.click(main, R.id.wei_chat);
		assertNull(App.next(1));
	}

	// 36
	@Test
	public void hotlineDialogThenDials() throws Exception {
		MainActivity main = meTab();
		App.click(main, R.id.custom);
		// App.answer presses the dialog's button and returns its message. Pressing negative must
		// start no call.
		assertEquals("是否拨打400-800-6000号码", App.answer(DialogInterface.BUTTON_NEGATIVE));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		App.click(main, R.id.custom);
		App.answer(DialogInterface.BUTTON_POSITIVE);
		Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Only the positive button starts an ACTION_CALL intent with a tel: URI.
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:400-800-6000", call.getDataString());
	}

	// 37
	@Test
	public void shareFinishedOrderWithFriends() throws Exception {
		MainActivity main = meTab();
		// Two orders are made, but only the first is confirmed and evaluated with 5. The second
		// stays waiting and must not be offered for sharing.
		int done = App.order("01", "{item_id:101}");
		App.order("01", "{item_id:101}"); // waiting
		App.confirmed(done);
		App.call("PUT", "/app/orders/" + done + "/evaluate", "{\"number\":5}");
		// backend.orders lists orders in creation order, so get(0) is the finished order.
		String code = backend.orders(SplashyView.uuid).get(0).getString("order_code");
		String time = backend.orders(SplashyView.uuid).get(0).getString("reserve_time");

		App.click(main, R.id.share_friend);
		ShareFriendView share = App.next(ShareFriendView.class);
		// PullToRefreshListView wraps the real ListView, whose rows are counted.
		ListView list = ((PullToRefreshListView) share.findViewById(R.id.listView)).getRefreshableView();
		App.until(() -> list.getChildCount() == 1);
		String row = App.texts(share);
		assertTrue(row, row.contains(code) && row.contains("家庭保洁"));
		// The reserve time is a digit string, and the row shows it as year/month/day followed by
		// hour and a colon, cut from positions 0–4, 4–6, 6–8 and 8–10.
		assertTrue(row, row.contains(time.substring(0, 4) + "/" + time.substring(4, 6) + "/" + time.substring(6, 8) + " " + time.substring(8, 10) + ":"));

		App.click(list.getChildAt(0).findViewById(R.id.share));
		// Confirming the dialog sends the share to WeChat. The share then completes without this
		// test answering for WeChat.
		assertEquals("是否晒朋友圈", App.answer(DialogInterface.BUTTON_POSITIVE));
		App.next(WXEntryActivity.class);
		App.until(() -> share.findViewById(R.id.order_null_img).getVisibility() == View.VISIBLE);
		assertEquals("分享成功", App.toast());
		assertEquals(View.GONE, share.findViewById(R.id.order).getVisibility());
		assertEquals(1, backend.orders(SplashyView.uuid).get(0).getInt("share"));
		assertEquals(0, backend.orders(SplashyView.uuid).get(1).getInt("share"));
		// Only the shared order is marked, and the share earns 5 points.
		assertEquals(5, backend.user(SplashyView.uuid).getInt("integral_amount"));
	}

	// 38
	@Test
	public void tellAFriendEarnsTheInviteReward() throws Exception {
		MainActivity main = meTab();
		App.click(main, R.id.tell_friend);
		TellFriendView tell = App.next(TellFriendView.class);
		App.click(tell, R.id.tell_img);
		App.next(WXEntryActivity.class);
		// The toast arrives after the server's reply, so it is polled for instead of read once.
		App.until(() -> "成功告诉好友".equals(App.toast()));
		assertEquals(10, backend.user(SplashyView.uuid).getInt("integral_amount"));
	}

	// 39
	@Test
	public void pointsTotalAndPages() throws Exception {
		MainActivity main = meTab();
		// Eleven invites at 10 points each make the 110 total, while the first page holds only 10
		// of them.
		for (int i = 0; i < 11; i++)
			App.call("PUT", "/app/users/" + SplashyView.uuid + "/invite", null);
		App.click(main, R.id.envelope);
		PreferentialEnvelopeView points = App.next(PreferentialEnvelopeView.class);
		PullToRefreshListView ptr = (PullToRefreshListView) points.findViewById(R.id.listView);
		App.until(() -> ptr.getRefreshableView().getCount() == 10 && "110".equals(App.text(points, R.id.price)));
		View first = ptr.getRefreshableView().getChildAt(0);
		assertEquals("邀请奖励", App.text(first, R.id.type_name));
		assertEquals("10", App.text(first, R.id.quantity));

		// The last row is selected, then a pull of -400 loads the next page, which holds the 11th
		// entry.
		ptr.getRefreshableView().setSelection(9);
		App.idle();
		// A negative distance is used here to fetch the next page.
		App.pull(ptr, -400);
		App.until(() -> ptr.getRefreshableView().getCount() == 11);
		// 下拉重新从第一页读起
		ptr.getRefreshableView().setSelection(0);
		App.idle();
		// A positive pull reloads the first page, so the count drops back to 10.
		App.pull(ptr, 400);
		App.until(() -> ptr.getRefreshableView().getCount() == 10);
	}

	// 39: none yet
	@Test
	public void pointsEmpty() throws Exception {
		MainActivity main = meTab();
		App.click(main, R.id.envelope);
		PreferentialEnvelopeView points = App.next(PreferentialEnvelopeView.class);
		// With no points the list is hidden, the empty picture is shown, and the total reads "0".
		App.until(() -> points.findViewById(R.id.order_null_img).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, points.findViewById(R.id.listView).getVisibility());
		assertEquals("0", App.text(points, R.id.price));
	}

	// 40
	@Test
	public void aboutThenFeedbackIsKept() throws Exception {
		MainActivity main = meTab();
		App.click(find(main, "关于我们"));
		AboutUsView about = App.next(AboutUsView.class);
		// The version label must begin with the app's name. On failure, the message lists every
		// text on the screen.
		assertTrue(App.texts(about), App.text(about, R.id.version).startsWith(about.getString(R.string.app_name)));
		App.click(about, R.id.feedback_rel);
		FeedbackView feedback = App.next(FeedbackView.class);
		// The leading and trailing spaces are there to show the server keeps the trimmed text.
		App.type(feedback, R.id.feedback, " 师傅很准时 ");
		App.click(feedback, R.id.send);
		App.until(feedback::isFinishing);
		assertEquals("非常感谢您的反馈", App.toast());
		JSONObject kept = null;
		// The last suggestion from this user is kept, and a fresh device gives it only this one.
		for (JSONObject s : backend.suggestions())
			if (SplashyView.uuid.equals(s.optString("user_id")))
				kept = s;
		assertNotNull(kept);
		assertEquals("师傅很准时", kept.getString("content"));
	}

	// 40: the checks
	@Test
	public void feedbackChecks() throws Exception {
		MainActivity main = meTab();
		App.click(find(main, "关于我们"));
		App.click(App.next(AboutUsView.class), R.id.feedback_rel);
		FeedbackView feedback = App.next(FeedbackView.class);
		// Text made only of spaces counts as empty.
		App.type(feedback, R.id.feedback, "   ");
		App.click(feedback, R.id.send);
		assertEquals("请输入您宝贵的意见", App.toast());
		// 201 characters are refused with the 200-character limit message.
		App.type(feedback, R.id.feedback, new String(new char[201]).replace('\0', '好'));
		App.click(feedback, R.id.send);
		assertEquals("意见不能超过200字", App.toast());
		App.type(feedback, R.id.feedback, "好");
		// Removing the active network makes the send fail before any request, so the screen stays
		// open and no suggestion from this user reaches the server.
		shadowOf((ConnectivityManager) feedback.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		App.click(feedback, R.id.send);
		assertEquals("网络连接不可用，请检查", App.toast());
		App.settle(() -> false, 300);
		assertFalse(feedback.isFinishing());
		for (JSONObject s : backend.suggestions())
			assertFalse(SplashyView.uuid.equals(s.optString("user_id")));
	}

	// ---- helpers ----

	private static MainActivity meTab() throws Exception {
		MainActivity main = App.start(MainActivity.class);
		App.click(main, R.id.id_indicator_four);
		return main;
	}

	/** The visible view showing the text, e.g. an action bar item. */
	private static View find(Activity a, String text) {
		// The search starts at the decor view, so action bar items are found as well as content
		// views.
		View v = find(a.getWindow().getDecorView(), text);
		assertNotNull(text + " not shown: " + App.texts(a), v);
		return v;
	}

	private static View find(View v, String text) {
		// A view that is not VISIBLE is skipped together with all of its children.
		if (v.getVisibility() != View.VISIBLE)
			return null;
		// The whole text must match exactly. The search is depth-first and returns the first match
		// in child order, or null.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), text);
				if (f != null)
					return f;
			}
		return null;
	}
}
