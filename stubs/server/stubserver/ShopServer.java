// Stands in for the shop's server (every host of shared/API.md, HTTP and HTTPS) and Taobao's sign-in service.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Answers the app's calls (shared/API.md) from the catalogue and accounts of stubs/server/shop.json and
 * the state the calls change since: points, vip, sign-ins, addresses, gifts, orders, stock. HTTP on
 * 127.0.0.1:80 and HTTPS on 127.0.0.1:443 for every host name; the host is ignored, the path routes.
 */
public class ShopServer {

	private static final String DATA_FILE = "stubs/server/shop.json";
	private static final String KEY_STORE = "target/stub/server.p12";
	private static final String PICS = "http://www.shop.example/pic/";
	private static final ZoneOffset GMT8 = ZoneOffset.ofHours(8);
	private static final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
	private static final SecureRandom random = new SecureRandom();

	private static boolean started;
	private static HttpServer[] servers;
	private static Data data;
	private static final List<String> plainCalls = new ArrayList<>();

	/** Starts the server once per JVM, with the state of the data file. */
	public static synchronized void start() {
		if (started)
			return;
		reset();
		try {
			HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
			HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
			ExecutorService executor = Executors.newFixedThreadPool(4, ShopServer::daemon);
			servers = new HttpServer[] { http, https };
			for (HttpServer server : servers) {
				server.createContext("/", ShopServer::handle);
				server.setExecutor(executor);
				// a server's dispatcher thread takes the daemon flag of the thread that starts it
				Thread starter = daemon(server::start);
				starter.start();
				starter.join();
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		started = true;
	}

	/** Stops the server, as when the shop is down; start() brings it back. */
	public static synchronized void stop() {
		if (!started)
			return;
		for (HttpServer server : servers)
			server.stop(0);
		started = false;
	}

	private static Thread daemon(Runnable r) {
		Thread t = new Thread(r, "ShopServer");
		t.setDaemon(true);
		return t;
	}

	/** Restores the state of the data file (users, points, sign-ins, stock, gifts, orders, latest version). */
	public static synchronized void reset() {
		try (Reader in = new InputStreamReader(new FileInputStream(DATA_FILE), StandardCharsets.UTF_8)) {
			data = gson.fromJson(in, Data.class);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		plainCalls.clear();
		for (User u : data.users)
			u.user_access_token = newToken();
		long now = System.currentTimeMillis() / 1000;
		for (int i = 0; i < data.goods.size(); i++)
			data.goods.get(i).id = String.valueOf(i + 1);
		for (int i = 0; i < data.topics.size(); i++)
			data.topics.get(i).id = String.valueOf(i + 1);
		for (int i = 0; i < data.zhi.size(); i++)
			data.zhi.get(i).id = String.valueOf(i + 1);
		for (int i = 0; i < data.upcoming.size(); i++) {
			data.upcoming.get(i).id = String.valueOf(101 + i);
			data.upcoming.get(i).offset += now; // from now on: the start time
		}
		int id = 1;
		for (Group g : data.welfare)
			for (Item w : g.items)
				w.id = String.valueOf(id++);
	}

	/** The version update.xml announces, until the next reset. */
	public static synchronized void setLatestVersion(int version) {
		data.latest_version = version;
	}

	/** The URLs (path and query) of the calls that came over plain HTTP since the last reset. */
	public static synchronized List<String> plainCalls() {
		return new ArrayList<>(plainCalls);
	}

	private static void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().replaceAll("(.)/+$", "$1");
		Map<String, String> q = params(ex);
		Object out;
		synchronized (ShopServer.class) {
			if (!(ex instanceof HttpsExchange))
				plainCalls.add(ex.getRequestURI().toString());
			out = route(ex.getRequestMethod(), path, q);
		}
		// null: no such path, or a token request without a code
		int status = out != null ? 200 : path.equals("/token") ? 400 : 404;
		byte[] body = out instanceof byte[] ? (byte[]) out
				: (out instanceof String ? (String) out : out == null ? "" : gson.toJson(out)).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", out instanceof byte[] ? "image/png"
				: out instanceof String ? "text/xml; charset=utf-8" : "application/json; charset=utf-8");
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	/** Form-body and query parameters in one map; the query wins (outh_login sends "type" in both). */
	private static Map<String, String> params(HttpExchange ex) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		InputStream in = ex.getRequestBody();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;)
			body.write(buf, 0, n);
		String query = ex.getRequestURI().getRawQuery();
		Map<String, String> map = new HashMap<>();
		for (String pair : (body.toString("UTF-8") + "&" + (query == null ? "" : query)).split("[&?]")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return map;
	}

	private static Object route(String method, String path, Map<String, String> q) throws IOException {
		switch (path) {
		case "/index.php/mvip/home":
			return goodsPage(q, null, null, null, q.get("gender"));
		case "/index.php/mvip/items":
			return goodsPage(q, q.get("cid"), q.get("type"), q.get("keywords"), null);
		case "/index.php/mvip/app_api":
			List<Object> topics = new ArrayList<>();
			for (Topic t : data.topics)
				topics.add(map("id", t.id, "topic_name", t.topic_name, "ppimg", t.ppimg, "img", t.img,
						"topic_title", t.topic_title, "items", topicGoods(t)));
			return page(topics, q, data.page_size);
		case "/index.php/mvip/zhuanti":
			for (Topic t : data.topics)
				if (t.id.equals(q.get("id")))
					return map("items", page(topicGoods(t), q, data.page_size));
			return map("items", new ArrayList<>());
		case "/index.php/mvip/zhi":
			List<Object> zhi = new ArrayList<>();
			for (Item z : data.zhi)
				zhi.add(map("id", z.id, "title", z.title, "pic_url", PICS + "zhi" + z.id + ".png",
						"url", "http://h5.m.taobao.com/awp/core/detail.htm?id=" + z.id, "reason", z.reason, "price", z.price));
			return map("pages", pages(zhi), "items_list", page(zhi, q, data.page_size));
		case "/index.php/mvip/yugao":
			List<Object> upcoming = new ArrayList<>();
			for (Item u : data.upcoming)
				upcoming.add(map("id", u.id, "title", u.title, "coupon_price", u.coupon_price, "price", u.price,
						"pic_url", PICS + "yugao" + u.id + ".png", "click_url", "http://h5.m.taobao.com/awp/core/detail.htm?id=" + u.id,
						"coupon_start_time", String.valueOf(u.offset), "coupon_end_time", String.valueOf(u.offset + 86400)));
			return page(upcoming, q, data.page_size);
		case "/index.php/mvip/welfare_items":
			List<Object> groups = new ArrayList<>();
			for (Group g : data.welfare) {
				List<Object> items = new ArrayList<>();
				for (Item w : g.items)
					items.add(map("id", w.id, "title", w.title, "pic_url", PICS + "welfare" + w.id + ".png",
							"level_lower", "" + w.level_lower, "score", "" + w.score, "stock", "" + w.stock, "price", w.price));
				groups.add(map("items_list", items.isEmpty() ? "null" : items));
			}
			return page(groups, q, data.welfare_page_size);
		case "/index.php/mvip/welfare_detail":
			return map("msg", exchange(byToken(q.get("user_access_token")), q.get("id")));
		case "/index.php/mvip/user_api":
			return userApi(q);
		case "/index.php/mvip/user_address":
			User u = byToken(q.get("user_access_token"));
			if (u == null)
				return map("status", "0", "msg", "请先登录");
			if (empty(q.get("consignee_name")) || empty(q.get("address_info")))
				return map("status", "0", "msg", "收货人和详细地址不能为空");
			u.address = map("consignee_name", q.get("consignee_name"), "alipay", q.get("alipay"),
					"province", q.get("province"), "city", q.get("city"), "address_info", q.get("address_info"));
			return map("status", "1", "msg", "保存成功");
		case "/index.php/mvip/gift":
		case "/index.php/mvip/orders":
			u = byToken(q.get("user_access_token"));
			if (u == null)
				return map("status", "0", "msg", "请先登录");
			if (method.equals("POST"))
				return submitOrder(u, q.get("order_no"));
			List<?> all = path.endsWith("gift") ? u.gifts : u.orders;
			// "null": the user has none; a page past the end is an empty list
			return map("status", "1", "list", all.isEmpty() ? "null" : page(all, q, data.page_size));
		case "/mobile/update.xml":
			return "<update><version>" + data.latest_version + "</version><name>ShopDeals</name>"
					+ "<url>http://www.shop-portal.example/apps</url></update>";
		case "/token": // Taobao: the code becomes the user's nick and id
			String code = q.get("code");
			return empty(code) ? null : map("taobao_user_nick", "tb_" + code, "taobao_user_id", "" + (code.hashCode() & 0xffffffffL));
		default:
			return path.startsWith("/pic/") ? png(path) : null;
		}
	}

	/** {"pages", "items_list"}: the goods of category cid (0 or none: all), price at most 9.9 ("9.9") or 20 ("tttj"),
	 *  title holding keywords, tagged for gender or for everyone. */
	private static Map<String, Object> goodsPage(Map<String, String> q, String cid, String type, String keywords, String gender) {
		double max = "9.9".equals(type) ? 9.9 : "tttj".equals(type) ? 20 : Double.MAX_VALUE;
		List<Object> found = new ArrayList<>();
		for (Item g : data.goods)
			if ((empty(cid) || cid.equals("0") || cid.equals("" + g.cid)) && Double.parseDouble(g.price) <= max
					&& (empty(keywords) || g.title.toLowerCase().contains(keywords.toLowerCase()))
					&& (empty(gender) || g.gender == null || g.gender.equals(gender)))
				found.add(goods(g));
		return map("pages", pages(found), "items_list", page(found, q, data.page_size));
	}

	private static Map<String, Object> goods(Item g) {
		return map("id", g.id, "title", g.title, "pic_url", PICS + "goods" + g.id + ".png",
				"click_url", "http://h5.m.taobao.com/awp/core/detail.htm?id=" + g.id, "price", g.price,
				"coupon_price", g.coupon_price, "is_new", g.is_new, "shop_type", g.shop_type);
	}

	private static List<Object> topicGoods(Topic t) {
		List<Object> list = new ArrayList<>();
		for (int id : t.goods)
			list.add(goods(data.goods.get(id - 1)));
		return list;
	}

	private static Object userApi(Map<String, String> q) {
		String type = q.get("type") == null ? "" : q.get("type");
		switch (type) {
		case "get_info":
			User u = byId(q.get("userid"));
			if (u == null)
				return map("status", "0", "msg", "用户不存在");
			return map("status", "1", "data", map("id", u.id, "username", u.username, "score", "" + u.score, "vip", "" + u.vip,
					"is_sign", today().equals(u.sign_day) ? "y" : "n",
					"sign_score", "" + data.sign_score, "sign_score_tomorrow", "" + data.sign_score));
		case "sign": // once a day (GMT+8)
			u = byId(q.get("user_id"));
			if (u == null || today().equals(u.sign_day))
				return map("status", "0");
			u.sign_day = today();
			u.score += data.sign_score;
			return map("status", "1");
		case "change_password":
			u = byId(q.get("userid"));
			String msg = u == null ? "用户不存在"
					: !q.get("oldpassword").equals(u.password) ? "原密码错误"
					: empty(q.get("password")) ? "新密码不能为空"
					: !q.get("password").equals(q.get("repassword")) ? "两次输入的密码不一致" : null;
			if (msg != null)
				return map("status", "0", "msg", msg);
			u.password = q.get("password");
			return map("status", "1", "msg", "密码修改成功");
		case "login":
			for (User each : data.users)
				if (each.username.equals(q.get("username")) && each.password != null && each.password.equals(q.get("password")))
					return login(each, "登录成功");
			return map("status", "0", "msg", "用户名或密码错误", "data", map());
		case "outh_login": // the first login of a keyid makes the user
			if (empty(q.get("keyid")))
				return map("status", "0", "msg", "授权失败", "data", map());
			String keyid = q.get("keyid");
			for (User each : data.users)
				if (keyid.equals(each.keyid))
					return login(each, "登录成功");
			u = new User();
			u.id = String.valueOf(data.users.size() + 1);
			u.username = q.get("keyname");
			u.keyid = keyid;
			u.user_access_token = newToken();
			data.users.add(u);
			return login(u, "注册成功");
		default:
			return null;
		}
	}

	private static Map<String, Object> login(User u, String msg) {
		return map("status", "1", "msg", msg, "data", map("id", u.id, "username", u.username, "user_access_token", u.user_access_token));
	}

	/** Welfare exchange: enough points, vip level reached, stock left; the gift then heads the user's gift list. */
	private static String exchange(User u, String id) {
		Item w = null;
		for (Group g : data.welfare)
			for (Item each : g.items)
				if (each.id.equals(id))
					w = each;
		if (u == null)
			return "请先登录";
		if (w == null)
			return "礼品不存在";
		if (u.vip < w.level_lower)
			return "VIP等级不够";
		if (u.score < w.score)
			return "积分不足";
		if (w.stock <= 0)
			return "库存不足";
		u.score -= w.score;
		w.stock--;
		u.gifts.add(0, map("item_name", w.title, "status", "待发货", "order_score", "" + w.score, "add_time", now()));
		return "兑换成功";
	}

	private static Map<String, Object> submitOrder(User u, String orderNo) {
		if (empty(orderNo))
			return map("status", "0", "msg", "订单号不能为空");
		for (User each : data.users)
			for (Map<String, Object> o : each.orders)
				if (orderNo.equals(o.get("order_no")))
					return map("status", "0", "msg", "该订单号已提交");
		u.orders.add(0, map("order_item_name", "淘宝订单", "order_status", "待审核", "order_no", orderNo, "success_time", now()));
		return map("status", "1", "msg", "提交成功，等待审核");
	}

	/** A small PNG of one colour, taken from the path. */
	private static byte[] png(String path) throws IOException {
		int[] pixels = new int[60 * 40];
		Arrays.fill(pixels, path.hashCode());
		BufferedImage image = new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB);
		image.setRGB(0, 0, 60, 40, pixels, 0, 60);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private static SSLContext sslContext() throws Exception {
		char[] password = "changeit".toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(KEY_STORE)) {
			keys.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}

	private static User byId(String id) {
		for (User u : data.users)
			if (u.id.equals(id))
				return u;
		return null;
	}

	private static User byToken(String token) {
		for (User u : data.users)
			if (u.user_access_token.equals(token))
				return u;
		return null;
	}

	private static String pages(List<?> list) {
		return String.valueOf((list.size() + data.page_size - 1) / data.page_size);
	}

	/** Page p (1-based) of list. */
	private static List<?> page(List<?> list, Map<String, String> q, int size) {
		int p = empty(q.get("p")) ? 1 : Integer.parseInt(q.get("p"));
		int from = Math.min(list.size(), Math.max(0, p - 1) * size);
		return new ArrayList<>(list.subList(from, Math.min(list.size(), from + size)));
	}

	private static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> map = new LinkedHashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2)
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		return map;
	}

	private static boolean empty(String s) {
		return s == null || s.isEmpty();
	}

	private static String today() {
		return LocalDate.now(GMT8).toString();
	}

	private static String now() {
		return LocalDateTime.now(GMT8).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
	}

	private static String newToken() {
		return String.format("%032x", new java.math.BigInteger(128, random));
	}

	/** The data file; its lists are then the live state. */
	static class Data {
		int latest_version, page_size, welfare_page_size, sign_score;
		List<User> users;
		List<Item> goods, upcoming, zhi;
		List<Topic> topics;
		List<Group> welfare;
	}

	static class User {
		String id, username, password, keyid, user_access_token, sign_day;
		int score, vip;
		Map<String, Object> address;
		List<Map<String, Object>> gifts = new ArrayList<>(), orders = new ArrayList<>();
	}

	/** A goods, upcoming goods (offset: seconds from now to its start), worth-buying or welfare item. */
	static class Item {
		String id, title, price, coupon_price, is_new, shop_type, gender, reason;
		int cid, level_lower, score, stock;
		long offset;
	}

	static class Topic {
		String id, topic_name, topic_title, ppimg, img;
		List<Integer> goods;
	}

	static class Group {
		String name;
		List<Item> items;
	}
}
