package backend;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The server's rules that the app's jobs rest on, over HTTP on 127.0.0.1. */
public class BackendTest {

	private Backend backend;

	@Before
	public void setUp() throws Exception {
		backend = new Backend(0);
		backend.start();
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	private JSONObject call(String method, String path, String body, String token) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + backend.port() + path).openConnection();
		c.setRequestMethod(method);
		if (token != null) c.setRequestProperty("X-XSRF-TOKEN", token);
		if (body != null) {
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.getBytes("UTF-8"));
			}
		}
		assertEquals(200, c.getResponseCode());
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (InputStream in = c.getInputStream()) {
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) != -1; ) bytes.write(buf, 0, n);
		}
		return new JSONObject(new String(bytes.toByteArray(), "UTF-8"));
	}

	/** A device's token, bound to its uuid by the first user route. */
	private String login(String uuid) throws Exception {
		String token = call("POST", "/app/users", "{\"system\":\"4.4\",\"model\":\"X\"}", null).getString("xsrf-token");
		call("GET", "/app/users/" + uuid + "/addresses", null, token);
		return token;
	}

	private int order(String token, String code, int itemId, int units) throws Exception {
		return call("POST", "/app/orders", "{\"service_code\":\"" + code + "\",\"reserve_time\":\"20300101120000\",\"address\":\"文三路1号\","
				+ "\"items\":[{\"item_id\":" + itemId + ",\"unit_number\":" + units + "}]}", token).getInt("id");
	}

	private JSONArray list(String uuid, String status, int cursor) throws Exception {
		return call("GET", "/app/orders?user_id=" + uuid + "&last_cursor=" + cursor + "&status=" + status, null, "t").getJSONArray("orders");
	}

	@Test
	public void catalogueMeetsTheScreens() throws Exception {
		JSONArray cities = call("GET", "/locations", null, null).getJSONArray("supports");
		int open = 0;
		for (int i = 0; i < cities.length(); i++) {
			String region = cities.getJSONObject(i).getString("code");
			JSONArray services = call("GET", "/services?region=" + region, null, null).getJSONArray("services");
			assertTrue(services.length() <= 8);
			if (services.length() == 0) continue;
			open++;
			String[] codes = {"01", "02", "03", "04", "05", "06", "08", "10"};
			int[] least = {1, 3, 3, 3, 2, 3, 1, 5};
			for (int k = 0; k < codes.length; k++) {
				boolean offered = services.toString().contains("\"code\":\"" + (codes[k].equals("10") ? "07" : codes[k]) + "\"");
				int n = call("GET", "/services/" + codes[k] + "/items?region=" + region, null, null).getJSONArray("items").length();
				assertTrue(region + " " + codes[k], !offered || n >= least[k]);
			}
			JSONArray lives = call("GET", "/lives?region=" + region, null, null).getJSONArray("life_items");
			assertEquals(10, lives.length());
			JSONArray slides = call("GET", "/life/slides?region=" + region, null, null).getJSONArray("slides");
			for (int k = 0; k < slides.length(); k++) assertTrue(lives.toString().contains("\"id\":" + slides.getJSONObject(k).getString("click_event")));
		}
		assertTrue(open >= 2 && open < cities.length());
	}

	@Test
	public void tokenBindsToItsFirstUserAndOrdersGoToIt() throws Exception {
		String token = login("dev-a");
		call("GET", "/app/users/dev-b/cars", null, token);
		int id = order(token, "01", 101, 1);
		assertEquals(1, backend.orders("dev-a").size());
		assertEquals(0, backend.orders("dev-b").size());
		assertEquals(id, list("dev-a", "current", 0).getJSONObject(0).getInt("id"));
		assertEquals("43001", call("POST", "/app/orders", "{\"service_code\":\"01\",\"items\":[]}", null).getString("errcode"));
	}

	@Test
	public void oneDefaultAddressAndCar() throws Exception {
		String token = login("dev-a");
		String body = "{\"address\":\"文三路\",\"address_detail\":\"1号\"}";
		int a = call("POST", "/app/users/dev-a/addresses", body, token).getInt("id");
		int b = call("POST", "/app/users/dev-a/addresses", body, token).getInt("id");
		call("PUT", "/app/users/dev-a/addresses/" + a + "/default", null, token);
		call("PUT", "/app/users/dev-a/addresses/" + b + "/default", null, token);
		assertEquals(b, backend.defaultAddress("dev-a").getInt("id"));
		JSONArray all = call("GET", "/app/users/dev-a/addresses", null, token).getJSONArray("addresses");
		assertEquals(1, all.getJSONObject(0).getInt("if_default") + all.getJSONObject(1).getInt("if_default"));
		int c = call("POST", "/app/users/dev-a/cars", "{\"brand\":\"大众\",\"number\":\"浙A1\",\"color\":\"黑色\"}", token).getInt("id");
		call("POST", "/app/users/dev-a/cars", "{\"brand\":\"丰田\",\"number\":\"浙A2\",\"color\":\"白色\"}", token);
		call("PUT", "/app/users/dev-a/cars/" + c + "/default", null, token);
		call("DELETE", "/app/users/dev-a/cars/" + c, null, token);
		assertEquals("浙A2", call("GET", "/app/users/dev-a/cars", null, token).getJSONArray("cars").getJSONObject(0).getString("number"));
	}

	@Test
	public void ordersPageBySixNewestFirst() throws Exception {
		String token = login("dev-a");
		int last = 0;
		for (int i = 0; i < 8; i++) last = order(token, "02", 201, 2);
		JSONArray first = list("dev-a", "current", 0);
		assertEquals(6, first.length());
		assertEquals(last, first.getJSONObject(0).getInt("id"));
		JSONArray second = list("dev-a", "current", first.getJSONObject(5).getInt("id"));
		assertEquals(2, second.length());
		JSONObject detail = call("GET", "/app/orders/" + last, null, token);
		assertEquals(120, detail.getInt("order_amount"));
		assertEquals("挂机", detail.getJSONArray("items").getJSONObject(0).getString("item_name"));
		assertEquals(20300101120000L, detail.getLong("reserve_time"));
	}

	@Test
	public void statusMovesAndWhatEachListHolds() throws Exception {
		String token = login("dev-a");
		int cancelled = order(token, "01", 101, 1);
		int done = order(token, "06", 601, 1);
		call("PUT", "/app/orders/" + cancelled + "/cancel", "{\"user_id\":\"dev-a\",\"user_type\":0}", token);
		backend.dispatch(done, 2);
		assertEquals("李阿姨", call("GET", "/app/orders/" + done, null, token).getJSONArray("employee_codes").getJSONObject(0).getString("name"));
		backend.advance(done, 3);
		backend.advance(done, 4);
		assertTrue(call("PUT", "/app/orders/" + done + "/process", "{}", token).has("errcode"));
		backend.advance(done, 5);
		assertNotNull(call("PUT", "/app/orders/" + done + "/process", "{\"status\":5}", token).getString("time"));
		assertTrue(call("PUT", "/app/orders/" + done + "/cancel", "{}", token).has("errcode"));
		assertEquals(1, list("dev-a", "history", 0).length());
		assertEquals(done, list("dev-a", "current", 0).getJSONObject(0).getInt("id"));
		assertEquals(0, list("dev-a", "share", 0).length());
		call("PUT", "/app/orders/" + done + "/prepay", "{\"pay_type\":3,\"discount_use\":0}", token);
		call("PUT", "/app/orders/" + done + "/cashpay", "{}", token);
		call("PUT", "/app/orders/" + done + "/evaluate", "{\"number\":3}", token);
		assertEquals(done, list("dev-a", "share", 0).getJSONObject(0).getInt("id"));
		call("PUT", "/app/orders/" + done + "/share", "{\"user_id\":\"dev-a\"}", token);
		assertEquals(0, list("dev-a", "current", 0).length());
		assertEquals(0, list("dev-a", "share", 0).length());
		assertEquals(2, list("dev-a", "history", 0).length());
		assertEquals(80.0, call("GET", "/employees/2", null, token).getDouble("totalIncome"), 0);
	}

	@Test
	public void pointsAreTheSumOfTheLedgerAndPayTheDiscount() throws Exception {
		String token = login("dev-a");
		call("PUT", "/app/users/dev-a/invite", null, token);
		assertEquals(10, call("GET", "/app/users/dev-a?fields=integral_amount", null, token).getInt("integral_amount"));
		int id = order(token, "03", 302, 1);
		backend.dispatch(id, 1);
		for (int s = 3; s <= 5; s++) backend.advance(id, s);
		call("PUT", "/app/orders/" + id + "/process", "{}", token);
		assertEquals(45, call("GET", "/app/orders/" + id, null, token).getInt("discount_price"));
		assertEquals("40002", call("PUT", "/app/orders/" + id + "/prepay", "{\"pay_type\":3,\"discount_use\":1}", token).getString("errcode"));
		for (int i = 0; i < 4; i++) call("PUT", "/app/users/dev-a/invite", null, token);
		JSONObject pay = call("PUT", "/app/orders/" + id + "/prepay", "{\"pay_type\":2,\"discount_use\":1}", token);
		assertTrue(pay.getString("order_info").contains("total_fee=\"405.00\""));
		assertEquals(5, call("GET", "/app/users/dev-a", null, token).getInt("integral_amount"));
		JSONArray ledger = call("GET", "/app/users/dev-a/integrals?last_cursor=0", null, token).getJSONArray("integrals");
		assertEquals(-45, ledger.getJSONObject(0).getInt("quantity"));
		assertEquals(6, ledger.length());
	}

	@Test
	public void partnerCardNeedsItsPhoneAndBindsOnce() throws Exception {
		String token = login("dev-a");
		assertEquals("44002", call("GET", "/app/yjes?phone=13800000009&card_no=88000001", null, token).getString("errcode"));
		assertEquals("", call("GET", "/app/yjes?phone=13800000001&card_no=88000001", null, token).optString("errcode"));
		String code = call("POST", "/yjerandcode", "{\"phone\":\"13800000001\"}", token).getString("randcode");
		assertEquals(code, backend.randcode("13800000001"));
		assertEquals("13800000001", call("PUT", "/app/users/dev-a/yjebind", "{\"phone\":\"13800000001\",\"card_no\":\"88000001\"}", token).getString("phone"));
		assertEquals("21001", call("GET", "/app/yjes?phone=13800000001&card_no=88000001", null, token).getString("errcode"));
		assertEquals("13800000001", call("GET", "/app/users/dev-a", null, token).getString("phone"));
	}
}
