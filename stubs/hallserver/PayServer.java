/*
 * Stand-in for the payment SDK's servers, beside the hall server (HallServer routes their hosts here).
 * A plain stand-in, not the real servers; billing is never done:
 *   - pay.example:30002 /get_order, /check_order: the orders it makes, with the extraParams each channel
 *     reads. An order stays unpaid: check_order answers status 0 (not confirmed), or 2 (failed) for a
 *     prepaid card, which it cannot charge. Only a test's own setPaid(order) makes it answer 1.
 *   - pay.gamehall.example:30002 /spend: coins for a product, taken from the hall account's coins.
 *   - user.gamehall.example:30002 /get_userinfo: the hall account (nickname, avatar, coins).
 *   - pay-server.example:8077 /android/third/commit.do: prepay orders for the WeChat pay plugin.
 *   - 203.0.113.10:8010 /sdkManager/setPayConfOffline: the carrier SMS module's pay config (plain JSON, as
 *     the PurSecurityIF stand-in sends it); /sdkManager/netNumber.jsp: its phone-number lookup, which
 *     knows no numbers and answers "". Runs reach that fixed address only through settings: the POST
 *     through http.proxyHost, the GET (a plain DefaultHttpClient) through socksProxyHost (see Socks).
 * QFSDK bodies are Base64(JSON) both ways; the prepay body is the JSON that DataProcess passes on.
 */
package hallserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class PayServer {
	/** The apps the pay server knows: app id to app key. */
	private static final Map<String, String> APPS = Map.of("qf-chesshall", "qf-chesshall-key", "qf-demo-game", "qf-demo-game-key");

	/** An order the pay server made. */
	public static final class Order {
		public String id, appId, product;
		public long userId;
		public int price, channel, status;
	}

	private final Hall mHall;
	private final Map<String, Order> mOrders = new LinkedHashMap<>();
	private final List<String> mRequests = new ArrayList<>();
	private final KeyPair mAlipayKey;
	private int mNextOrder = 1, mSmsPayType = 1;

	PayServer(Hall hall) {
		mHall = hall;
		try {
			KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
			gen.initialize(1024);
			mAlipayKey = gen.generateKeyPair();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	static boolean handles(String host) {
		return host != null && (host.endsWith(":30002") || host.startsWith("pay-server.example") || host.startsWith("203.0.113.10"));
	}

	/** The orders made so far, in order. */
	public synchronized List<Order> orders() {
		return new ArrayList<>(mOrders.values());
	}

	/** "host path" of each request received, in order. */
	public synchronized List<String> requests() {
		return new ArrayList<>(mRequests);
	}

	/** For tests only: the payment of this order has arrived. */
	public synchronized void setPaid(String orderId) {
		mOrders.get(orderId).status = 1;
	}

	/** Which SMS SDK get_order names (smsPayType): 1 the carrier module, 2 the ehoo SDK. */
	public synchronized void setSmsPayType(int type) {
		mSmsPayType = type;
	}

	/** The answer body, or null for a path it does not serve. */
	byte[] answer(String host, String path, byte[] body) {
		synchronized (this) {
			mRequests.add(host + " " + path);
		}
		if (host.startsWith("203.0.113.10")) {
			if (path.endsWith("/setPayConfOffline")) {
				return Hall.GSON.toJson(payConfig(JsonParser.parseString(new String(body, StandardCharsets.UTF_8).trim()).getAsJsonObject()))
						.getBytes(StandardCharsets.UTF_8);
			}
			return path.endsWith("/netNumber.jsp") ? new byte[0] : null;
		}
		if (host.startsWith("pay-server.example")) {
			return path.endsWith("/commit.do") ? prepay(JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject()) : null;
		}
		JsonObject req = JsonParser.parseString(new String(Base64.getMimeDecoder().decode(body), StandardCharsets.UTF_8)).getAsJsonObject();
		JsonObject ack;
		synchronized (mHall) {
			synchronized (this) {
				if (path.endsWith("/get_order")) {
					ack = getOrder(req);
				} else if (path.endsWith("/check_order")) {
					ack = checkOrder(req);
				} else if (path.endsWith("/spend")) {
					ack = spend(req);
				} else if (path.endsWith("/get_userinfo")) {
					ack = userInfo(req);
				} else {
					return null;
				}
			}
		}
		return Base64.getEncoder().encode(Hall.GSON.toJson(ack).getBytes(StandardCharsets.UTF_8));
	}

	private static boolean knownApp(JsonObject m) {
		String id = Hall.str(m, "appId");
		return id != null && APPS.containsKey(id) && APPS.get(id).equals(Hall.str(m, "appKey"));
	}

	/** result 1 order made, 2 unknown app, 3 user not signed in, 4 nothing to pay. */
	private JsonObject getOrder(JsonObject m) {
		if (!knownApp(m)) {
			return Hall.obj("result", 2);
		}
		Hall.Account a = mHall.user(Hall.num(m, "userId"), Hall.str(m, "token"));
		if (a == null) {
			return Hall.obj("result", 3);
		}
		int price = (int) Hall.num(m, "price");
		if (price <= 0) {
			return Hall.obj("result", 4);
		}
		Order o = new Order();
		o.id = String.format("%08d", mNextOrder++);
		o.appId = Hall.str(m, "appId");
		o.product = Hall.str(m, "product");
		o.userId = a.id;
		o.price = price;
		o.channel = (int) Hall.num(m, "payChannelId");
		// a prepaid card is charged here, and this stand-in can charge none
		o.status = o.channel >= 4 && o.channel <= 6 ? 2 : 0;
		mOrders.put(o.id, o);
		return Hall.obj("result", 1, "order", o.id, "extraParams", Hall.GSON.toJson(extraParams(o)), "smsPayType", mSmsPayType);
	}

	/** What each channel reads from extraParams. */
	private JsonObject extraParams(Order o) {
		switch (o.channel) {
			case 1:
			case 2:
			case 3:
				return Hall.obj("appKey", o.appId, "productId", o.product, "cpName", "selmetix", "payPointNum", o.product,
						"date", new java.text.SimpleDateFormat("yyyyMMddHHmmss").format(new java.util.Date()));
			case 7:
				return Hall.obj("appId", "2088000000000001", "notifyAddress", "http://pay.example:30002/notify_alipay",
						"key", Base64.getEncoder().encodeToString(mAlipayKey.getPrivate().getEncoded()));
			case 8:
				return Hall.obj("upPay.Req", Hall.GSON.toJson(Hall.obj("orderId", o.id, "amount", o.price * 100, "currency", "156")));
			case 12:
				return Hall.obj("merchantId", "m1001", "merchantPasswd", "pw-" + o.appId, "appId", o.appId,
						"notifyAddress", "http://pay.example:30002/notify_wx", "appName", o.appId, "payType", "3rd");
			default:
				return wxPayDatas("wx" + o.appId, "p" + o.id);
		}
	}

	private static JsonObject wxPayDatas(String appId, String prepayId) {
		String nonce = Long.toHexString(Double.doubleToLongBits(Math.random()));
		String time = String.valueOf(System.currentTimeMillis() / 1000);
		return Hall.obj("appId", appId, "partnerId", "1900000109", "prepayId", prepayId, "nonceStr", nonce, "timeStamp", time,
				"packageValue", "Sign=WXPay", "sign", Hall.md5((appId + prepayId + nonce + time).getBytes(StandardCharsets.UTF_8)));
	}

	/** result 1 with status 1 paid / 0 not confirmed / 2 failed; 3 user not signed in. */
	private JsonObject checkOrder(JsonObject m) {
		if (!knownApp(m)) {
			return Hall.obj("result", 2);
		}
		Hall.Account a = mHall.user(Hall.num(m, "userId"), Hall.str(m, "token"));
		Order o = mOrders.get(Hall.str(m, "order"));
		if (a == null || o == null || o.userId != a.id) {
			return Hall.obj("result", 3);
		}
		return Hall.obj("result", 1, "status", o.status);
	}

	/** result 1 spent, 2 not enough coins, 4 user not signed in, 5 unknown app. */
	private JsonObject spend(JsonObject m) {
		if (!knownApp(m)) {
			return Hall.obj("result", 5);
		}
		Hall.Account a = mHall.user(Hall.num(m, "userId"), Hall.str(m, "token"));
		if (a == null) {
			return Hall.obj("result", 4);
		}
		int coins = (int) Hall.num(m, "coins");
		if (coins <= 0 || coins > a.coins) {
			return Hall.obj("result", 2, "finalCoins", a.coins);
		}
		a.coins -= coins;
		Order o = new Order();
		o.id = String.format("%08d", mNextOrder++);
		o.appId = Hall.str(m, "appId");
		o.product = Hall.str(m, "product");
		o.userId = a.id;
		o.price = coins;
		o.status = 1;
		mOrders.put(o.id, o);
		return Hall.obj("result", 1, "order", o.id, "product", Hall.num(m, "product"), "coins", coins, "finalCoins", a.coins,
				"gameorder", Hall.str(m, "gameOrder"));
	}

	/** result 1 the account, 2 not signed in. */
	private JsonObject userInfo(JsonObject m) {
		Hall.Account a = mHall.user(Hall.num(m, "userId"), Hall.str(m, "token"));
		if (a == null) {
			return Hall.obj("result", 2);
		}
		return Hall.obj("result", 1, "userId", a.id, "token", Hall.str(m, "token"), "avatar", a.avatar, "nickName", a.nick, "coins", a.coins);
	}

	/**
	 * The carrier module's pay config: an app the pay server knows may bill (purAuth 0, confirm first:
	 * twiCon 0) up to 300 a month, by the SMS in payList for the money asked; any other app is refused (2).
	 */
	private static JsonObject payConfig(JsonObject m) {
		if (!APPS.containsKey(Hall.str(m, "appId"))) {
			return Hall.obj("resultCode", 0, "twiCon", 0, "purAuth", 2, "purAuthDesc", java.net.URLEncoder.encode("应用未授权", StandardCharsets.UTF_8),
					"payLimit", 0, "payList", "");
		}
		long money = Hall.num(m, "money");
		String payList = "<payList><pay money=\"" + money + "\" unicom_smsnum=\"1065515888\" unicom_smsmsg=\"QF" + money
				+ "\" tele_smsnum=\"1065902\" tele_smsmsg=\"QT" + money + "\"/></payList>";
		return Hall.obj("resultCode", 0, "twiCon", 0, "purAuth", 0, "purAuthDesc", "", "payLimit", 300, "payList", payList);
	}

	/** The WeChat plugin's prepay: an order for the price in cpOrderInfoMap, with the data the plugin pays it by. */
	private synchronized byte[] prepay(JsonObject m) {
		JsonObject ack;
		JsonObject cp = m.has("cpOrderInfoMap") && m.get("cpOrderInfoMap").isJsonObject() ? m.getAsJsonObject("cpOrderInfoMap") : null;
		Order paid = cp == null ? null : mOrders.get(Hall.str(cp, "orderId"));
		if (paid == null || !m.has("cardAmount") || m.get("cardAmount").getAsDouble() <= 0) {
			ack = Hall.obj("msgCode", 400);
		} else {
			JsonObject card = Hall.obj("paymentExt1", Hall.GSON.toJson(wxPayDatas(Hall.str(cp, "appId"), "wxp" + paid.id)));
			ack = Hall.obj("msgCode", 200, "responseData", Hall.GSON.toJson(card));
		}
		return Hall.GSON.toJson(ack).getBytes(StandardCharsets.UTF_8);
	}
}
