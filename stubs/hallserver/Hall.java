/*
 * Stand-in for the game hall's server: its state and the answers to the hall protocol (see HallServer).
 * A plain stand-in, not the real server. State lives in memory, seeded from hall-data.json; every
 * answer is worked out from the request and that state. All access goes through synchronized methods.
 */
package hallserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Answers the hall's numbered messages, plus the statistics, upload, ad-list and web-page
 * requests, from a single in-memory store: the constructor generates solid-colour PNG images and
 * small zip "apk" files into a map keyed by server path, numbers the seeded notices and
 * activities, and turns the seeded players into accounts. answer() sends the message id to
 * dispatch(), turns a thrown Fail into an ack that holds only that result code, and adds result 1
 * to any other ack. Handlers that call auth() need the userId together with one of the account's
 * five newest tokens, which only login and registration hand out. The operator setters change the
 * shared Data and the file map, so answers given after them see the change. Flip cards, scratch
 * cards, the money tree and verification codes each keep a pending value on the account or per
 * phone number between two calls, so the draw or send call has to come before the matching claim
 * or check.
 */
final class Hall {
	private static final String TAG = "HallServer";
	static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
	private static final DateTimeFormatter YMDHMS = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
	private static final DateTimeFormatter SHOWN = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
	private static final long CODE_LIFE_MS = 5 * 60 * 1000;

	/** Seed data, read from hall-data.json. */
	static class Data {
		String hallUrl, resBase, uploadHost, hallVersion, hallMinVersion, hallUpdateText, shortcutName, shortcutIntent, rankContent;
		int visitorsPerDevice = 5, gameInfoVersion, genShortcut, displayHtml, recDownloadVS, goodsToken, rankContentVersion;
		int bagLimit = 16, bagConfigToken, flipConsumption = 50, flipDailyLimit, scratchDailyLimit;
		boolean flipListHidden;
		long regionTime, moneyTreeMs;
		List<Game> games = new ArrayList<>();
		List<JsonObject> regions = new ArrayList<>(), goods = new ArrayList<>(), rankRewards = new ArrayList<>(), bagConfigs = new ArrayList<>();
		List<String> broadcasts = new ArrayList<>();
		List<Integer> signAwards = new ArrayList<>(), scratchAmounts = new ArrayList<>();
		JsonObject bigGift = new JsonObject(), statConfig = new JsonObject(), ads = new JsonObject();
		List<Task> tasks = new ArrayList<>();
		List<RankPlayer> rankPlayers = new ArrayList<>();
		List<Weighted> moneyTree = new ArrayList<>(), flipRewards = new ArrayList<>();
		List<Notice> notices = new ArrayList<>(), activities = new ArrayList<>();
		List<Seed> accounts = new ArrayList<>();
	}

	static class Game {
		int gameId, gameType, versionCode, iconStatus, display = 1, online, recDiamond;
		String displayName, packageName, version = "0", region = "", color = "#607D8B";
		boolean hot, rec;
	}

	static class Task {
		int id, diamondNum, actionType;
		String title;
	}

	static class RankPlayer {
		String nickName, head = "";
		long diamonds;
	}

	static class Weighted {
		int pID, num, type, weight = 1;
		String message = "";
	}

	static class Notice {
		String promulgator, title, content, overview, detail;
		int type, status, appId, days = 30;
	}

	static class Seed {
		String name, password, nickname, avatar = "0";
		long mobile, score;
		int coins;
		JsonArray recharges = new JsonArray(), exchanges = new JsonArray();
		List<JsonObject> bag = new ArrayList<>();
	}

	static class Account {
		long id, mobile, score, treeNext;
		String name, pwd, nick, avatar = "0", signDate = "", day = "", pushChannel, pushId;
		int type, coins, signCount, flips, scratches, bagToken = 1, scratchPending = -1;
		long seen;
		Weighted flipPending, treePending;
		final Set<String> devices = new LinkedHashSet<>(), tokens = new LinkedHashSet<>(), rankClaimed = new HashSet<>();
		final Set<Integer> recClaimed = new HashSet<>();
		final Map<Integer, Integer> tasks = new HashMap<>();
		final List<JsonObject> bag = new ArrayList<>();
		JsonArray recharges = new JsonArray(), exchanges = new JsonArray();
	}

	/** A failed request: the ack carries only this result code. */
	private static final class Fail extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int code;

		Fail(int code) {
			super(null, null, false, false);
			this.code = code;
		}
	}

	/** A file served by URL. */
	static final class Res {
		final byte[] data;
		final String type;

		Res(byte[] data, String type) {
			this.data = data;
			this.type = type;
		}
	}

	final Data mData;
	private final Map<Long, Account> mAccounts = new LinkedHashMap<>();
	private final Map<String, Res> mFiles = new HashMap<>();
	private final Map<Long, long[]> mCodes = new HashMap<>();
	private final Map<Integer, Long> mTopics = new HashMap<>();
	private final List<JsonObject> mAnswers = new ArrayList<>(), mFeedback = new ArrayList<>();
	private final List<JsonObject> mNotices = new ArrayList<>(), mActivities = new ArrayList<>();
	private final Deque<String> mEvents = new ArrayDeque<>();
	private final List<String> mStatPosts = new ArrayList<>();
	private final Random mRandom = new Random();
	private long mNextId = 100001;
	private int mNextUuid = 1, mNextTopic = 1, mNextQuestion = 1, mNextAnswer = 1, mUploads;

	Hall(Data data) {
		mData = data;
		for (Game g : data.games) {
			int c = Integer.parseInt(g.color.substring(1), 16);
			mFiles.put(path("icons/" + g.gameId + ".png"), new Res(png(96, 96, c), "image/png"));
			mFiles.put(path("roles/" + g.gameId + "_role.png"), new Res(png(120, 160, c), "image/png"));
			mFiles.put(path("apk/" + g.packageName + ".apk"), new Res(apk(g.packageName, g.versionCode, g.version), "application/vnd.android.package-archive"));
		}
		mFiles.put(path("hall/chesshall-" + data.hallVersion + ".apk"), new Res(apk("com.selmetix.chesshall", 1, data.hallVersion), "application/vnd.android.package-archive"));
		mFiles.put(path("shortcut.png"), new Res(png(72, 72, 0xC62828), "image/png"));
		for (JsonObject b : data.bagConfigs) {
			int id = b.get("id").getAsInt();
			mFiles.put(path("bag/" + id + ".png"), new Res(png(64, 64, 0x8D6E63 + id * 0x050A0F), "image/png"));
		}
		mFiles.put(path("ads/loading.png"), new Res(png(180, 320, rgb(data.ads, "loading", 0)), "image/png"));
		JsonArray scratch = data.ads.has("scratch") ? data.ads.getAsJsonArray("scratch") : new JsonArray();
		for (int i = 0; i < scratch.size(); i++) {
			int c = Integer.parseInt(scratch.get(i).getAsString().substring(1), 16);
			mFiles.put(path("ads/scratch" + (i + 1) + ".png"), new Res(png(240, 120, c), "image/png"));
		}
		long start = System.currentTimeMillis();
		int n = 0;
		for (Notice x : data.notices) {
			mNotices.add(obj("id", ++n, "promulgator", x.promulgator, "title", x.title, "issuedTime", ymdhms(start - 86400000L),
					"content", x.content, "expiryTime", ymdhms(start + x.days * 86400000L), "type", x.type, "isRead", false));
		}
		n = 0;
		for (Notice x : data.activities) {
			mActivities.add(obj("id", ++n, "title", x.title, "type", x.type, "overview", x.overview, "detail", x.detail,
					"iconURL", url("shortcut.png"), "pictureURL", url("ads/loading.png"), "issuedTime", ymdhms(start - 86400000L),
					"expiryTime", ymdhms(start + x.days * 86400000L), "status", x.status, "appId", x.appId));
		}
		for (Seed s : data.accounts) {
			Account a = newAccount(s.name, s.password, s.mobile > 0 ? 3 : 2);
			a.nick = s.nickname;
			a.mobile = s.mobile;
			a.score = s.score;
			a.coins = s.coins;
			a.avatar = s.avatar;
			a.recharges = s.recharges;
			a.exchanges = s.exchanges;
			for (JsonObject item : s.bag) {
				addToBag(a, item.get("id").getAsInt(), item.get("count").getAsInt());
			}
		}
	}

	synchronized Res file(String path) {
		return mFiles.get(path);
	}

	/** Offers this hall version from now on (0x7106), with minVersion the oldest one still allowed, and serves its apk. */
	synchronized void setHallVersion(String version, String minVersion) {
		mData.hallVersion = version;
		mData.hallMinVersion = minVersion;
		mFiles.put(path("hall/chesshall-" + version + ".apk"), new Res(apk("com.selmetix.chesshall", (int) parseLong(version), version),
				"application/vnd.android.package-archive"));
	}

	/** The operator publishes a notice: polls (0x7116) hand it out from now until it expires. */
	synchronized void addNotice(String promulgator, String title, String content, int days) {
		long now = System.currentTimeMillis();
		mNotices.add(obj("id", mNotices.size() + 1, "promulgator", promulgator, "title", title, "issuedTime", ymdhms(now),
				"content", content, "expiryTime", ymdhms(now + days * 86400000L), "type", 1, "isRead", false));
	}

	/** Players in this game now, besides the accounts active in the last ten minutes. */
	synchronized void setOnline(int gameId, int players) {
		game(gameId).online = players;
	}

	/** The topics (0x7135) and replies (0x7136) received, in order: topicId and fbContent each. */
	synchronized List<JsonObject> feedback() {
		List<JsonObject> list = new ArrayList<>();
		for (JsonObject o : mFeedback) {
			list.add(o.deepCopy());
		}
		return list;
	}

	/** Gives the game a new shown name (0x7154) and shows it (display 1) or hides it (0). */
	synchronized void renameGame(int gameId, String name, int display) {
		Game g = game(gameId);
		g.displayName = name;
		g.display = display;
	}

	/** Refuses visitor registration (0x7101, result 3) from a device that already has this many visitors. */
	synchronized void setVisitorsPerDevice(int n) {
		mData.visitorsPerDevice = n;
	}

	synchronized void setDailyLimits(int flips, int scratches) {
		mData.flipDailyLimit = flips;
		mData.scratchDailyLimit = scratches;
	}

	synchronized void setScratchAmounts(int... amounts) {
		mData.scratchAmounts = new ArrayList<>();
		for (int n : amounts) {
			mData.scratchAmounts.add(n);
		}
	}

	synchronized void setFlipCards(int consumption, boolean sendList) {
		mData.flipConsumption = consumption;
		mData.flipListHidden = !sendList;
	}

	synchronized void putInBag(String userName, int id, int count) {
		for (int i = 0; i < count; i++) {
			addToBag(find(userName), id, 1);
		}
	}

	synchronized String getSentCode(long phone) {
		long[] c = mCodes.get(phone);
		return c == null ? null : String.valueOf(c[0]);
	}

	synchronized void setStatConfig(String key, String value) {
		mData.statConfig.addProperty(key, value);
	}

	synchronized List<String> statPosts() {
		return new ArrayList<>(mStatPosts);
	}

	/** Statistics server: keeps the post and answers as the Cobub-style client reads it. */
	synchronized JsonObject statistics(String endpoint, String content) {
		mStatPosts.add(endpoint + " " + content);
		if (mStatPosts.size() > 500) {
			mStatPosts.remove(0);
		}
		if (endpoint.contains("getOnlineConfiguration")) {
			JsonObject o = mData.statConfig.deepCopy();
			o.addProperty("flag", 1);
			return o;
		}
		if (endpoint.contains("getApplicationUpdate")) {
			return obj("flag", -1, "msg", "no new version");
		}
		return obj("flag", 1, "msg", "received " + content.length() + " bytes, " + mStatPosts.size() + " posts kept");
	}

	/** The image upload host: stores the file and returns its public URL. */
	synchronized JsonObject upload(String host, String name, byte[] data) {
		if (data == null || data.length == 0) {
			return obj("status", 0, "info", "empty file");
		}
		String safe = (name == null || name.isEmpty() ? "image.jpg" : name).replaceAll("[^A-Za-z0-9._-]", "_");
		String rel = "uploads/" + (++mUploads) + "_" + safe;
		mFiles.put(path(rel), new Res(data, safe.toLowerCase().endsWith(".png") ? "image/png" : "image/jpeg"));
		return obj("status", 1, "info", "http://" + namedHost(host, mData.uploadHost) + path(rel));
	}

	/** The ad-image lists: one object for the loading page, an array for the scratch ads. */
	synchronized JsonElement ads(boolean loading) {
		if (loading) {
			return obj("md5", md5(mFiles.get(path("ads/loading.png")).data), "img_url", url("ads/loading.png"));
		}
		JsonArray list = new JsonArray();
		for (int i = 1; mFiles.containsKey(path("ads/scratch" + i + ".png")); i++) {
			list.add(obj("md5", md5(mFiles.get(path("ads/scratch" + i + ".png")).data), "img_url", url("ads/scratch" + i + ".png")));
		}
		return list;
	}

	/** The web pages of the shop, the forum and the activities; their scripts call the bridge objects the app adds. */
	synchronized String webPage(String host, String path, String query) {
		String h = host == null ? "" : host.replaceAll(":\\d+$", ""), q = query == null ? "" : query;
		StringBuilder body = new StringBuilder();
		if (h.equals("mall.shop.example") && path.equals("/")) {
			for (JsonObject g : mData.goods) {
				body.append("<p>").append(g.get("coins").getAsInt()).append(" 金币 ￥").append(g.get("price").getAsInt())
						.append(" <a href=\"javascript:shopping.onNavigateToGame(16)\">充值</a></p>\n");
			}
			for (Game g : mData.games) {
				body.append("<p><a href=\"javascript:shopping.onNavigateToGame(").append(g.gameId).append(")\">").append(g.displayName).append("</a></p>\n");
			}
			body.append("<p><a href=\"javascript:shopping.onClipText('").append(mData.shortcutName).append("商城')\">复制店名</a></p>\n");
			return page("商城", body);
		}
		if (h.equals("bbs.gamehall.example") && path.matches("/thread-\\d+\\.html")) {
			int tid = Integer.parseInt(path.replaceAll("\\D", ""));
			String text = tid >= 1 && tid <= mData.broadcasts.size() ? mData.broadcasts.get(tid - 1) : "帖子不存在";
			return page("帖子 " + tid, body.append("<p>").append(text).append("</p>\n<a href=\"/forum.php\">返回</a>"));
		}
		if (h.equals("bbs.gamehall.example") && path.equals("/forum.php")) {
			for (int i = 0; i < mData.broadcasts.size(); i++) {
				body.append("<p><a href=\"/thread-").append(i + 1).append(".html\">").append(mData.broadcasts.get(i)).append("</a></p>\n");
			}
			return page("论坛", body);
		}
		if (h.equals("www.gamehub.example") && path.equals("/index.php") && q.startsWith("s=activities")) {
			for (JsonObject a : mActivities) {
				int app = a.get("appId").getAsInt();
				body.append("<p>").append(a.get("title").getAsString()).append("：").append(a.get("overview").getAsString())
						.append(" <a href=\"javascript:activities.onNavigateToGame(").append(app > 0 ? app : 22).append(")\">去看看</a></p>\n");
			}
			return page("活动", body);
		}
		return null;
	}

	private static String page(String title, StringBuilder body) {
		return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body>\n" + body + "\n</body></html>\n";
	}

	/** Answers one hall protocol message; the ack always carries "result". */
	synchronized JsonObject answer(int id, JsonObject m, String host) {
		try {
			JsonObject ack = dispatch(id, m, host);
			if (!ack.has("result")) {
				ack.addProperty("result", 1);
			}
			return ack;
		} catch (Fail f) {
			return obj("result", f.code);
		}
	}

	private JsonObject dispatch(int id, JsonObject m, String host) {
		Account a;
		switch (id) {
		case 0x7100: // GET_SERVER_ADDRESS
			return obj("serverURL", hallUrl(host), "notice", "");
		case 0x7101: { // REGISTE_VISITOR
			String dev = m.has("devType") && m.get("devType").isJsonObject() ? str(m.getAsJsonObject("devType"), "devUUID") : null;
			if (dev != null) {
				int n = 0;
				for (Account x : mAccounts.values()) {
					n += x.type == 1 && x.devices.contains(dev) ? 1 : 0;
				}
				if (n >= mData.visitorsPerDevice) {
					throw new Fail(3);
				}
			}
			// The hall takes a name starting with "QF" for a quick-login (visitor) account.
			a = newAccount("QF" + mNextId, randomText(8), 1);
			a.nick = a.name;
			addDevice(a, dev);
			event("欢迎新玩家 " + a.nick + " 来到大厅");
			return obj("visitorName", a.name, "password", a.pwd);
		}
		case 0x7102: { // REGISTE_PHONE
			long phone = num(m, "phoneNumber");
			checkPhone(phone);
			checkPassword(str(m, "password"), 11);
			if (find(String.valueOf(phone)) != null) {
				throw new Fail(4);
			}
			checkCode(phone, num(m, "verifyCode"));
			a = newAccount(String.valueOf(phone), str(m, "password"), 3);
			a.mobile = phone;
			return registered(a, m, host);
		}
		case 0x7103: { // REGISTE_NAME
			String name = str(m, "userName");
			if (name == null || !name.matches("[A-Za-z0-9_]{6,20}")) {
				throw new Fail(20);
			}
			checkPassword(str(m, "password"), 11);
			if (find(name) != null) {
				throw new Fail(4);
			}
			return registered(newAccount(name, str(m, "password"), 2), m, host);
		}
		case 0x7104: { // LOGIN
			a = find(str(m, "userName"));
			if (a == null) {
				throw new Fail(7);
			}
			if (!a.pwd.equals(str(m, "password"))) {
				throw new Fail(6);
			}
			addDevice(a, str(m, "devUUID"));
			return obj("userType", a.type, "userId", a.id, "token", newToken(a), "nickname", a.nick);
		}
		case 0x7106: { // CHECK_VERSION
			String v = str(m, "version");
			int result = compareVersions(v, mData.hallMinVersion) < 0 ? 2 : compareVersions(v, mData.hallVersion) < 0 ? 1 : 0;
			String rel = "hall/chesshall-" + mData.hallVersion + ".apk";
			return obj("updateResult", result, "describe", mData.hallUpdateText, "updateURL", url(rel), "version", mData.hallVersion,
					"packSize", mFiles.get(path(rel)).data.length);
		}
		case 0x7108: { // VERIFYCODE
			auth(m);
			long phone = num(m, "phone");
			checkPhone(phone);
			sendCode(phone, "requested by the app (register / bind / unbind)");
			return obj();
		}
		case 0x7109: { // CHECK_IN
			a = auth(m);
			fixSign(a);
			if (today().equals(a.signDate)) {
				throw new Fail(16);
			}
			a.signCount++;
			a.signDate = today();
			int award = signAward(a.signCount);
			a.score += award;
			event(a.nick + " 签到获得 " + award + " 钻石");
			return obj("signedNum", a.signCount, "score", a.score);
		}
		case 0x710A: { // CHANGE_NICKNAME
			a = auth(m);
			String nick = str(m, "nickname");
			nick = nick == null ? "" : nick.trim();
			if (nick.isEmpty() || nick.length() > 12) {
				throw new Fail(10);
			}
			a.nick = nick;
			return obj();
		}
		case 0x710B: { // CHANGE_PASSWORD
			a = auth(m);
			if (!a.pwd.equals(str(m, "oldPw"))) {
				throw new Fail(19);
			}
			checkPassword(str(m, "newPw"), 11);
			a.pwd = str(m, "newPw");
			return obj();
		}
		case 0x710D: { // BIND_PHONE
			a = auth(m);
			long phone = num(m, "mobile");
			checkPhone(phone);
			if (a.mobile != 0) {
				throw new Fail(14);
			}
			Account other = find(String.valueOf(phone));
			if (other != null && other != a) {
				throw new Fail(13);
			}
			checkCode(phone, num(m, "verifyCode"));
			a.mobile = phone;
			return obj();
		}
		case 0x7148: { // UNBUNDLING
			a = auth(m);
			if (a.mobile == 0) {
				throw new Fail(15);
			}
			long phone = parseLong(str(m, "phone"));
			if (phone != a.mobile) {
				throw new Fail(2);
			}
			checkCode(phone, parseLong(str(m, "verifyCode")));
			a.mobile = 0;
			return obj();
		}
		case 0x710E: { // GET_USER_DATA
			a = auth(m);
			fixSign(a);
			return obj("avatar", a.avatar, "date", today(), "score", a.score, "coins", a.coins, "mobile", a.mobile,
					"signCount", a.signCount, "isSignToday", today().equals(a.signDate));
		}
		case 0x7121: { // GET_SIGN_STATUS
			a = auth(m);
			fixSign(a);
			boolean signed = today().equals(a.signDate);
			return obj("status", signed ? 1 : 0, "time", ymdhms(System.currentTimeMillis()), "award", signAward(signed ? a.signCount : a.signCount + 1));
		}
		case 0x7122: { // USER_LOGOUT: tomorrow's check-in award
			a = auth(m);
			fixSign(a);
			int day = (today().equals(a.signDate) ? a.signCount : a.signCount + 1) + 1;
			return obj("award", signAward(day > 7 ? 1 : day));
		}
		case 0x7120: { // GET_USER_PHONE
			auth(m);
			Account u = find(str(m, "userName"));
			if (u == null) {
				throw new Fail(7);
			}
			return obj("phone", u.mobile);
		}
		case 0x7138: { // FINDPSW_GET_VCD
			a = find(str(m, "userName"));
			if (a == null) {
				throw new Fail(7);
			}
			if (a.mobile == 0) {
				throw new Fail(15);
			}
			sendCode(a.mobile, "find password of " + a.name);
			return obj("mobile", a.mobile);
		}
		case 0x7141: { // SET_PASSWORD
			long phone = num(m, "phone");
			a = find(String.valueOf(phone));
			if (a == null) {
				throw new Fail(7);
			}
			checkPassword(str(m, "password"), 11);
			checkCode(phone, num(m, "verifyCode"));
			a.pwd = str(m, "password");
			return obj();
		}
		case 0x7111: // GET_CHARGE_RECORDS
			return obj("orderList", auth(m).recharges);
		case 0x7112: // GET_EXCHANGE_RECORDS
			return obj("orderList", auth(m).exchanges);
		case 0x7116: // FETCH_CHANGE
			return changes(auth(m), m);
		case 0x7117: { // UPLOAD_HEAD_PIC
			a = auth(m);
			String avatar = str(m, "avatar");
			if (avatar == null || avatar.isEmpty() || (avatar.matches("\\d+") && Integer.parseInt(avatar) > 8)
					|| (!avatar.matches("\\d+") && !avatar.startsWith("http"))) {
				throw new Fail(2);
			}
			a.avatar = avatar;
			return obj();
		}
		case 0x7118: { // BROAST
			JsonArray list = GSON.toJsonTree(mData.broadcasts).getAsJsonArray();
			for (String e : mEvents) {
				list.add(e);
			}
			return obj("contents", list);
		}
		case 0x7119: { // BIG_GIFT
			a = auth(m);
			JsonObject ack = mData.bigGift.deepCopy();
			boolean bought = false;
			for (JsonElement r : a.recharges) {
				bought |= r.getAsJsonObject().get("status").getAsInt() == 1;
			}
			ack.addProperty("isFirstBuy", bought ? 0 : 1);
			return ack;
		}
		case 0x7123: { // USER_GET_DIAMONDTASKS
			a = auth(m);
			JsonArray list = new JsonArray();
			int page = (int) num(m, "page"), limit = (int) num(m, "pageLimit");
			for (int i = 0; i < mData.tasks.size(); i++) {
				Task t = mData.tasks.get(i);
				if (limit <= 0 || (i >= page * limit && i < (page + 1) * limit)) {
					list.add(obj("id", t.id, "title", t.title, "diamondNum", t.diamondNum, "status", a.tasks.getOrDefault(t.id, 0), "actionType", t.actionType));
				}
			}
			return obj("listTotal", mData.tasks.size(), "taskList", list);
		}
		case 0x7124: { // USER_MISSION_COMPLETE
			a = auth(m);
			Task t = task((int) num(m, "missionID"));
			int status = a.tasks.getOrDefault(t.id, 0);
			if (status != 0) {
				throw new Fail(status == 1 ? 17 : 18);
			}
			a.tasks.put(t.id, 1);
			return obj();
		}
		case 0x7125: { // USER_RECEIVE_DIAMONDS
			a = auth(m);
			Task t = task((int) num(m, "missionID"));
			int status = a.tasks.getOrDefault(t.id, 0);
			if (status != 1) {
				throw new Fail(status == 2 ? 18 : 2);
			}
			a.tasks.put(t.id, 2);
			a.score += t.diamondNum;
			return obj("diamondNum", a.score);
		}
		case 0x7127: { // REC_DOWNLOAD_GAMES
			Account u = mAccounts.get(num(m, "userId"));
			JsonArray ids = new JsonArray(), diamonds = new JsonArray();
			for (Game g : mData.games) {
				if (g.recDiamond > 0 && (u == null || !u.recClaimed.contains(g.gameId))) {
					ids.add(g.gameId);
					diamonds.add(g.recDiamond);
				}
			}
			return obj("gameIds", ids, "diamonds", diamonds, "serverVS", mData.recDownloadVS);
		}
		case 0x7128: { // REC_DOWNLOAD_GAMES_COMPLETE
			a = auth(m);
			Game g = game((int) num(m, "gameId"));
			if (g == null || g.recDiamond <= 0) {
				throw new Fail(2);
			}
			if (!a.recClaimed.add(g.gameId)) {
				throw new Fail(18);
			}
			a.score += g.recDiamond;
			return obj("score", a.score);
		}
		case 0x7131: // GET_GAME_LIST
			return gameList();
		case 0x7135: // FEEDBACK_FIRST
		case 0x7136: { // FEEDBACK_MORE
			a = auth(m);
			JsonObject fb = m.has("fbContent") && m.get("fbContent").isJsonObject() ? m.getAsJsonObject("fbContent") : new JsonObject();
			String content = str(fb, "content");
			if (content == null || content.trim().isEmpty() || content.length() > 1000) {
				throw new Fail(2);
			}
			int topic;
			if (id == 0x7135) {
				topic = mNextTopic++;
				mTopics.put(topic, a.id);
			} else {
				topic = (int) num(m, "topicId");
				if (!Long.valueOf(a.id).equals(mTopics.get(topic))) {
					throw new Fail(2);
				}
			}
			int question = id == 0x7135 ? topic : 100000 + mNextQuestion++;
			mFeedback.add(obj("topicId", topic, "fbContent", fb));
			long time = ymdhms(System.currentTimeMillis());
			String quoted = content.trim().length() > 20 ? content.trim().substring(0, 20) + "…" : content.trim();
			JsonObject ans = obj("id", mNextAnswer++, "content", "已收到您的反馈（编号" + topic + "）：“" + quoted + "”，客服会尽快处理。",
					"time", time, "topicId", topic, "feedbackId", question, "isRead", false, "owner", a.id);
			mAnswers.add(ans);
			return id == 0x7135 ? obj("topicId", topic, "time", time) : obj("id", question, "time", time);
		}
		case 0x7137: { // USER_LIST
			String dev = str(m, "devUUID");
			JsonArray names = new JsonArray();
			for (Account x : mAccounts.values()) {
				if (dev != null && x.devices.contains(dev)) {
					names.add(x.name);
				}
			}
			return obj("userName", names);
		}
		case 0x7139: { // RANK_USER_RANKINFO
			a = find(str(m, "userName"));
			if (a == null) {
				a = mAccounts.get(num(m, "userId"));
			}
			if (a == null) {
				throw new Fail(7);
			}
			List<Object[]> rows = ranking();
			int rank = rankOf(rows, a);
			boolean reward = false;
			for (JsonObject r : mData.rankRewards) {
				reward |= rewardState(a, r, rank) == 1;
			}
			boolean newText = num(m, "contentVersion") != mData.rankContentVersion;
			return obj("rank", rank, "diamonds", a.score, "isreward", reward ? 1 : 0, "content", newText ? mData.rankContent : "",
					"contentVersion", mData.rankContentVersion, "diamondDifference", rank > 1 ? (long) rows.get(rank - 2)[1] - a.score : 0);
		}
		case 0x7140: { // RANK_LIST
			List<Object[]> rows = ranking();
			int per = (int) Math.max(1, num(m, "everyTimeNum")), from = (int) num(m, "reqNum") * per;
			JsonArray list = new JsonArray();
			for (int i = Math.max(0, from); i < Math.min(rows.size(), from + per); i++) {
				list.add(obj("rank", i + 1, "nickName", rows.get(i)[0], "diamonds", rows.get(i)[1], "headUrl", rows.get(i)[2]));
			}
			return obj("listInfo", list);
		}
		case 0x7143: { // RANK_REWARD_LIST
			a = auth(m);
			int rank = rankOf(ranking(), a);
			JsonArray list = new JsonArray();
			for (JsonObject r : mData.rankRewards) {
				JsonObject row = r.deepCopy();
				row.addProperty("isMyReward", rewardState(a, r, rank));
				list.add(row);
			}
			return obj("rewardList", list);
		}
		case 0x7144: // RANK_REWARD_GETDIAMOND
		case 0x7145: { // RANK_REWARD_GETOBJECT
			a = auth(m);
			String range = id == 0x7144 ? str(m, "rankRange") : String.valueOf(num(m, "rank"));
			JsonObject row = null;
			for (JsonObject r : mData.rankRewards) {
				row = r.get("rankRange").getAsString().equals(range) ? r : row;
			}
			if (row == null) {
				throw new Fail(2);
			}
			int state = rewardState(a, row, rankOf(ranking(), a));
			if (state != 1) {
				throw new Fail(state == 2 ? 18 : 2);
			}
			if (id == 0x7144) {
				int diamond = row.get("diamond").getAsInt();
				if (diamond <= 0) {
					throw new Fail(2);
				}
				a.rankClaimed.add(range);
				a.score += diamond;
				return obj("diamond", a.score);
			}
			String name = str(m, "realName"), address = str(m, "address"), phone = str(m, "phoneNum");
			if (name == null || name.isEmpty() || address == null || address.isEmpty() || phone == null || !phone.matches("\\d{11}")) {
				throw new Fail(2);
			}
			a.rankClaimed.add(range);
			a.exchanges.add(obj("appName", row.get("rewardContent").getAsString(), "status", 0, "count", 1, "createTime", shownNow()));
			System.out.println("[" + TAG + "] rank prize '" + row.get("rewardContent").getAsString() + "' for " + a.name + " to " + name + ", " + address + ", " + phone);
			return obj("diamond", a.score);
		}
		case 0x7146: { // BAIDU_PUSH
			Account u = mAccounts.get(num(m, "userId"));
			if (u != null) {
				u.pushChannel = str(m, "channelId");
				u.pushId = str(m, "pushId");
			}
			return obj();
		}
		case 0x7147: // GET_GOODS_LIST
			return obj("goodsToken", mData.goodsToken, "goodsList", mData.goods);
		case 0x7149: { // BAG_CONFIG
			auth(m);
			JsonArray list = new JsonArray();
			for (JsonObject b : mData.bagConfigs) {
				JsonObject c = b.deepCopy();
				c.addProperty("iconURL", url("bag/" + c.get("id").getAsInt() + ".png"));
				list.add(c);
			}
			return obj("configToken", mData.bagConfigToken, "bagConfigs", list);
		}
		case 0x7150: // BAG_USERLIST
			a = auth(m);
			return obj("bagToken", a.bagToken, "bags", a.bag);
		case 0x7151: { // BAG_DELETE_ITEM: a claim item (action 1) pays its diamonds out
			a = auth(m);
			JsonObject item = bagItem(a, (int) num(m, "uuid"), (int) num(m, "id"));
			JsonObject conf = bagConfig(item.get("id").getAsInt());
			if (conf != null && conf.get("action").getAsInt() == 1) {
				a.score += (long) item.get("count").getAsInt() * conf.get("contentCount").getAsInt();
			}
			a.bag.remove(item);
			a.bagToken++;
			return obj();
		}
		case 0x7152: { // BAG_COMPOSE
			a = auth(m);
			JsonObject item = bagItem(a, (int) num(m, "uuid"), (int) num(m, "id"));
			JsonObject conf = bagConfig(item.get("id").getAsInt());
			int need = conf == null ? 0 : conf.get("toBagCount").getAsInt(), count = item.get("count").getAsInt();
			if (conf == null || conf.get("isCompose").getAsInt() != 1 || need <= 0 || count < need) {
				throw new Fail(2);
			}
			if (count == need) {
				a.bag.remove(item);
			} else if (a.bag.size() >= mData.bagLimit) {
				throw new Fail(2);
			}
			item.addProperty("count", count - need);
			addToBag(a, conf.get("toBagId").getAsInt(), 1);
			return obj();
		}
		case 0x7155: { // MYBAG_USE_CHARGECARD
			a = auth(m);
			JsonObject item = bagItem(a, (int) num(m, "uuid"), (int) num(m, "id"));
			JsonObject conf = bagConfig(item.get("id").getAsInt());
			String phone = str(m, "phone");
			if (phone == null || !phone.matches("1\\d{10}") || item.get("id").getAsInt() != 13 || conf == null) {
				throw new Fail(2);
			}
			a.bag.remove(item);
			a.bagToken++;
			a.exchanges.add(obj("appName", conf.get("title").getAsString(), "status", 1, "count", 1, "createTime", shownNow()));
			System.out.println("[" + TAG + "] recharge card of " + a.name + " used for phone " + phone);
			return obj();
		}
		case 0x7153: { // LBS
			boolean newer = num(m, "regionTime") < mData.regionTime;
			return obj("time", mData.regionTime, "list", newer ? mData.regions : new ArrayList<>());
		}
		case 0x7154: { // GET_GAME_NAME
			JsonArray list = new JsonArray();
			for (Game g : mData.games) {
				list.add(obj("gameId", g.gameId, "gameName", g.displayName == null ? "" : g.displayName, "display", g.display));
			}
			return obj("nameList", list);
		}
		case 0x10007147: { // flip cards: reward list
			auth(m);
			JsonArray list = new JsonArray();
			for (Weighted w : mData.flipListHidden ? new ArrayList<Weighted>() : mData.flipRewards) {
				list.add(obj("type", w.type, "num", w.num, "message", w.message));
			}
			return obj("flipConsumption", mData.flipConsumption, "rewards", list);
		}
		case 0x10007148: { // flip cards: draw the next prize
			a = auth(m);
			newDay(a);
			if (a.flips >= mData.flipDailyLimit) {
				throw new Fail(100);
			}
			if (a.score < mData.flipConsumption) {
				throw new Fail(23);
			}
			if (a.flipPending == null) {
				a.flipPending = pick(mData.flipRewards);
			}
			return obj("reward", obj("type", a.flipPending.type, "num", a.flipPending.num, "message", a.flipPending.message));
		}
		case 0x10007149: { // flip cards: the card was turned
			a = auth(m);
			Weighted w = a.flipPending;
			JsonObject r = m.has("reward") && m.get("reward").isJsonObject() ? m.getAsJsonObject("reward") : new JsonObject();
			if (w == null || num(r, "type") != w.type || num(r, "num") != w.num) {
				throw new Fail(2);
			}
			if (a.score < mData.flipConsumption) {
				throw new Fail(23);
			}
			if (w.type != 0) {
				addToBag(a, 13, 1);
			}
			a.flipPending = null;
			a.flips++;
			a.score += (w.type == 0 ? w.num : 0) - mData.flipConsumption;
			return obj("score", a.score);
		}
		case 0x10007150: { // happy scratch: the card's diamonds
			a = auth(m);
			newDay(a);
			if (a.scratches >= mData.scratchDailyLimit) {
				throw new Fail(100);
			}
			if (a.scratchPending < 0) {
				a.scratchPending = mData.scratchAmounts.get(mRandom.nextInt(mData.scratchAmounts.size()));
			}
			return obj("diamondReceived", a.scratchPending);
		}
		case 0x10007151: { // happy scratch: the card was scratched
			a = auth(m);
			newDay(a);
			if (a.scratches >= mData.scratchDailyLimit) {
				throw new Fail(100);
			}
			if (a.scratchPending < 0) {
				throw new Fail(2);
			}
			a.score += a.scratchPending;
			a.scratchPending = -1;
			a.scratches++;
			return obj("score", a.score);
		}
		case 0x10007153: { // money tree: shake
			a = auth(m);
			long now = System.currentTimeMillis();
			if (a.treePending == null && now < a.treeNext) {
				return obj("pID", -1, "num", 0, "countDown", a.treeNext - now, "timeSpan", mData.moneyTreeMs);
			}
			if (a.treePending == null) {
				a.treePending = pick(mData.moneyTree);
			}
			return obj("pID", a.treePending.pID, "num", a.treePending.num, "countDown", 0, "timeSpan", mData.moneyTreeMs);
		}
		case 0x10007154: { // money tree: take the package, start the countdown
			a = auth(m);
			if (a.treePending == null) {
				throw new Fail(System.currentTimeMillis() < a.treeNext ? 103 : 2);
			}
			addToBag(a, a.treePending.pID, a.treePending.num);
			a.treePending = null;
			a.treeNext = System.currentTimeMillis() + mData.moneyTreeMs;
			return obj();
		}
		default:
			throw new Fail(2);
		}
	}

	private JsonObject registered(Account a, JsonObject m, String host) {
		addDevice(a, m.has("devType") && m.get("devType").isJsonObject() ? str(m.getAsJsonObject("devType"), "devUUID") : null);
		event("欢迎新玩家 " + a.nick + " 注册成功");
		return obj("userId", a.id, "token", newToken(a), "name", a.name, "password", a.pwd, "nickname", a.nick, "hallURL", hallUrl(host));
	}

	private JsonObject changes(Account a, JsonObject m) {
		long now = ymdhms(System.currentTimeMillis());
		JsonArray notices = new JsonArray(), answers = new JsonArray(), activities = new JsonArray(), onlines = new JsonArray();
		int maxNotice = (int) num(m, "maxNoticeId"), maxAnswer = (int) num(m, "maxAnswersId"), maxActivity = (int) num(m, "maxActivityId");
		int newNotice = maxNotice, newAnswer = maxAnswer, newActivity = maxActivity;
		for (JsonObject n : mNotices) {
			int nid = n.get("id").getAsInt();
			if (nid > maxNotice && n.get("expiryTime").getAsLong() >= now) {
				JsonObject c = n.deepCopy();
				c.remove("id");
				notices.add(c);
				newNotice = Math.max(newNotice, nid);
			}
		}
		for (JsonObject n : mAnswers) {
			int nid = n.get("id").getAsInt();
			if (nid > maxAnswer && n.get("owner").getAsLong() == a.id) {
				JsonObject c = n.deepCopy();
				c.remove("id");
				c.remove("owner");
				answers.add(c);
				newAnswer = Math.max(newAnswer, nid);
			}
		}
		for (JsonObject n : mActivities) {
			if (n.get("id").getAsInt() > maxActivity && n.get("expiryTime").getAsLong() >= now) {
				activities.add(n);
				newActivity = Math.max(newActivity, n.get("id").getAsInt());
			}
		}
		for (Game g : mData.games) {
			onlines.add(obj("gameId", g.gameId, "onlineCount", online(g)));
		}
		int maxTask = 0;
		for (Task t : mData.tasks) {
			maxTask = Math.max(maxTask, t.id);
		}
		return obj("time", now, "notices", notices, "maxNoticeId", newNotice, "answers", answers, "maxAnswersId", newAnswer,
				"activities", activities, "maxActivitiesId", newActivity, "onlines", onlines, "maxTaskId", maxTask,
				"taskCount", mData.tasks.size(), "newTalk", 0);
	}

	private JsonObject gameList() {
		JsonArray games = new JsonArray(), hot = new JsonArray(), rec = new JsonArray();
		for (Game g : mData.games) {
			byte[] icon = mFiles.get(path("icons/" + g.gameId + ".png")).data;
			byte[] role = mFiles.get(path("roles/" + g.gameId + "_role.png")).data;
			byte[] apk = mFiles.get(path("apk/" + g.packageName + ".apk")).data;
			games.add(obj("gameId", g.gameId, "displayName", g.displayName, "gameType", g.gameType, "packageName", g.packageName,
					"iconURL", url("icons/" + g.gameId + ".png"), "iconMD5", md5(icon), "iconSize", icon.length,
					"downloadURL", url("apk/" + g.packageName + ".apk"), "apkMD5", md5(apk), "packageSize", apk.length,
					"version", g.version, "versionCode", g.versionCode, "iconStatus", g.iconStatus,
					"roleURL", url("roles/" + g.gameId + "_role.png"), "roleIconMD5", md5(role), "roleSize", role.length,
					"region", g.region, "peopleOnlineNum", online(g)));
			if (g.hot) {
				hot.add(g.gameId);
			}
			if (g.rec) {
				rec.add(g.gameId);
			}
		}
		return obj("gameInfoVersion", mData.gameInfoVersion, "hotList", hot, "recList", rec, "games", games,
				"genShortcut", mData.genShortcut, "shortcutName", mData.shortcutName, "shortcutIconUrl", url("shortcut.png"),
				"shortcutIntent", mData.shortcutIntent, "displayHtml", mData.displayHtml);
	}

	// ---- accounts, codes, ranks, bag

	private Account newAccount(String name, String pwd, int type) {
		Account a = new Account();
		a.id = mNextId++;
		a.name = name;
		a.pwd = pwd;
		a.nick = name;
		a.type = type;
		mAccounts.put(a.id, a);
		return a;
	}

	/** By user name, else by bound phone number. */
	private Account find(String name) {
		if (name == null || name.isEmpty()) {
			return null;
		}
		for (Account a : mAccounts.values()) {
			if (a.name.equals(name)) {
				return a;
			}
		}
		for (Account a : mAccounts.values()) {
			if (a.mobile != 0 && String.valueOf(a.mobile).equals(name)) {
				return a;
			}
		}
		return null;
	}

	private Account auth(JsonObject m) {
		String token = str(m, "token");
		if (token == null || token.isEmpty()) {
			throw new Fail(9);
		}
		Account a = mAccounts.get(num(m, "userId"));
		if (a == null || !a.tokens.contains(token)) {
			throw new Fail(8);
		}
		a.seen = System.currentTimeMillis();
		return a;
	}

	/** The account with this id that holds this token, or null (for the payment servers). */
	synchronized Account user(long id, String token) {
		Account a = mAccounts.get(id);
		return a == null || token == null || !a.tokens.contains(token) ? null : a;
	}

	private String newToken(Account a) {
		String token = randomText(32);
		a.tokens.add(token);
		if (a.tokens.size() > 5) {
			a.tokens.remove(a.tokens.iterator().next());
		}
		a.seen = System.currentTimeMillis();
		return token;
	}

	private static void addDevice(Account a, String dev) {
		if (dev != null && !dev.isEmpty()) {
			a.devices.add(dev);
		}
	}

	private void sendCode(long phone, String purpose) {
		long code = 100000 + mRandom.nextInt(900000);
		mCodes.put(phone, new long[] { code, System.currentTimeMillis() + CODE_LIFE_MS });
		System.out.println("[" + TAG + "] SMS to " + phone + ": verification code " + code + " (" + purpose + ", valid 5 min)");
	}

	private void checkCode(long phone, long code) {
		long[] c = mCodes.get(phone);
		if (c == null || c[0] != code) {
			throw new Fail(5);
		}
		mCodes.remove(phone);
		if (c[1] < System.currentTimeMillis()) {
			throw new Fail(12);
		}
	}

	private static void checkPhone(long phone) {
		if (!String.valueOf(phone).matches("1\\d{10}")) {
			throw new Fail(2);
		}
	}

	private static void checkPassword(String pwd, int code) {
		if (pwd == null || !pwd.matches("[A-Za-z0-9]{6,20}")) {
			throw new Fail(code);
		}
	}

	/** Drops a broken streak: a day was missed, or the 7-day cycle ended before today. */
	private static void fixSign(Account a) {
		String today = today(), yesterday = LocalDate.now().minusDays(1).toString();
		if (!today.equals(a.signDate) && (!yesterday.equals(a.signDate) || a.signCount >= 7)) {
			a.signCount = 0;
		}
	}

	private int signAward(int day) {
		List<Integer> awards = mData.signAwards;
		return awards.isEmpty() ? 0 : awards.get(Math.max(0, Math.min(day, awards.size()) - 1));
	}

	private void newDay(Account a) {
		if (!today().equals(a.day)) {
			a.day = today();
			a.flips = 0;
			a.scratches = 0;
		}
	}

	private Task task(int id) {
		for (Task t : mData.tasks) {
			if (t.id == id) {
				return t;
			}
		}
		throw new Fail(2);
	}

	private Game game(int id) {
		for (Game g : mData.games) {
			if (g.gameId == id) {
				return g;
			}
		}
		return null;
	}

	/** Seeded players and every account, most diamonds first: {nickName, diamonds, head, account}. */
	private List<Object[]> ranking() {
		List<Object[]> rows = new ArrayList<>();
		for (RankPlayer p : mData.rankPlayers) {
			rows.add(new Object[] { p.nickName, p.diamonds, p.head, null });
		}
		for (Account a : mAccounts.values()) {
			rows.add(new Object[] { a.nick, a.score, a.avatar, a });
		}
		rows.sort((x, y) -> Long.compare((long) y[1], (long) x[1]));
		return rows;
	}

	private static int rankOf(List<Object[]> rows, Account a) {
		for (int i = 0; i < rows.size(); i++) {
			if (rows.get(i)[3] == a) {
				return a.score > 0 ? i + 1 : 0;
			}
		}
		return 0;
	}

	/** 0 not eligible, 1 claimable, 2 claimed. */
	private static int rewardState(Account a, JsonObject row, int rank) {
		String range = row.get("rankRange").getAsString();
		if (a.rankClaimed.contains(range)) {
			return 2;
		}
		String[] p = range.split("\\*");
		int lo = Integer.parseInt(p[0].trim()), hi = p.length > 1 ? Integer.parseInt(p[1].trim()) : lo;
		return rank > 0 && rank >= lo && rank <= hi ? 1 : 0;
	}

	private JsonObject bagConfig(int id) {
		for (JsonObject b : mData.bagConfigs) {
			if (b.get("id").getAsInt() == id) {
				return b;
			}
		}
		return null;
	}

	private static JsonObject bagItem(Account a, int uuid, int id) {
		for (JsonObject item : a.bag) {
			if (item.get("uuid").getAsInt() == uuid && item.get("id").getAsInt() == id) {
				return item;
			}
		}
		throw new Fail(22);
	}

	private void addToBag(Account a, int id, int num) {
		JsonObject conf = bagConfig(id);
		if (conf == null) {
			throw new Fail(2);
		}
		if (conf.get("isAdd").getAsInt() == 1) {
			for (JsonObject item : a.bag) {
				int max = conf.get("addMax").getAsInt();
				if (item.get("id").getAsInt() == id && (max <= 0 || item.get("count").getAsInt() + num <= max)) {
					item.addProperty("count", item.get("count").getAsInt() + num);
					a.bagToken++;
					return;
				}
			}
		}
		if (a.bag.size() >= mData.bagLimit) {
			throw new Fail(2);
		}
		boolean cdk = conf.get("action").getAsInt() == 3 && id != 13;
		a.bag.add(obj("uuid", mNextUuid++, "id", id, "count", num, "getTime", System.currentTimeMillis(),
				"exchangeCode", cdk ? randomText(12).toUpperCase() : "", "phone", ""));
		a.bagToken++;
	}

	private Weighted pick(List<Weighted> list) {
		int total = 0;
		for (Weighted w : list) {
			total += Math.max(1, w.weight);
		}
		int r = mRandom.nextInt(Math.max(1, total));
		for (Weighted w : list) {
			r -= Math.max(1, w.weight);
			if (r < 0) {
				return w;
			}
		}
		throw new Fail(2);
	}

	private long online(Game g) {
		long active = 0, now = System.currentTimeMillis();
		for (Account a : mAccounts.values()) {
			active += now - a.seen < 10 * 60 * 1000 ? 1 : 0;
		}
		return g.online + active;
	}

	private void event(String text) {
		mEvents.addFirst(text);
		if (mEvents.size() > 5) {
			mEvents.removeLast();
		}
	}

	// ---- helpers

	/** The hall URL handed out by 0x7100: the named host the app used (the proxy brings it back here), never an IP. */
	private String hallUrl(String host) {
		String named = namedHost(host, null);
		return named == null ? mData.hallUrl : "http://" + named + "/hall";
	}

	static String namedHost(String host, String fallback) {
		if (host == null || host.isEmpty() || host.startsWith("[") || host.replaceAll(":\\d+$", "").matches("[0-9.]+")
				|| host.startsWith("localhost")) {
			return fallback;
		}
		return host;
	}

	private String url(String rel) {
		return mData.resBase + "/" + rel;
	}

	/** Server path of a file; resBase's path plus rel. */
	private String path(String rel) {
		String base = mData.resBase.replaceFirst("^https?://[^/]*", "");
		return base + "/" + rel;
	}

	private static String today() {
		return LocalDate.now().toString();
	}

	private static long ymdhms(long ms) {
		return Long.parseLong(LocalDateTime.ofInstant(Instant.ofEpochMilli(ms), ZoneId.systemDefault()).format(YMDHMS));
	}

	private static String shownNow() {
		return LocalDateTime.now().format(SHOWN);
	}

	private String randomText(int n) {
		String chars = "abcdefghijkmnpqrstuvwxyz23456789";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) {
			sb.append(chars.charAt(mRandom.nextInt(chars.length())));
		}
		return sb.toString();
	}

	private static int compareVersions(String a, String b) {
		String[] x = (a == null ? "0" : a).split("\\."), y = (b == null ? "0" : b).split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int c = Long.compare(i < x.length ? parseLong(x[i]) : 0, i < y.length ? parseLong(y[i]) : 0);
			if (c != 0) {
				return c;
			}
		}
		return 0;
	}

	private static long parseLong(String s) {
		try {
			return Long.parseLong(s.replaceAll("\\D", ""));
		} catch (Exception e) {
			return 0;
		}
	}

	static String str(JsonObject m, String k) {
		JsonElement e = m.get(k);
		return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
	}

	static long num(JsonObject m, String k) {
		JsonElement e = m.get(k);
		try {
			return e == null || !e.isJsonPrimitive() ? 0 : (long) Double.parseDouble(e.getAsString().trim());
		} catch (NumberFormatException ex) {
			return 0;
		}
	}

	static JsonObject obj(Object... kv) {
		JsonObject o = new JsonObject();
		for (int i = 0; i + 1 < kv.length; i += 2) {
			if (kv[i + 1] != null) {
				o.add((String) kv[i], kv[i + 1] instanceof JsonElement ? (JsonElement) kv[i + 1] : GSON.toJsonTree(kv[i + 1]));
			}
		}
		return o;
	}

	private static int rgb(JsonObject o, String k, int def) {
		return o.has(k) ? Integer.parseInt(o.get(k).getAsString().substring(1), 16) : def;
	}

	static String md5(byte[] data) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** A small RGB PNG placeholder: one solid colour. */
	static byte[] png(int w, int h, int c) {
		byte[] raw = new byte[h * (1 + w * 3)];
		for (int y = 0, p = 0; y < h; y++) {
			raw[p++] = 0;
			for (int x = 0; x < w; x++) {
				raw[p++] = (byte) (c >> 16);
				raw[p++] = (byte) (c >> 8);
				raw[p++] = (byte) c;
			}
		}
		Deflater deflater = new Deflater(9);
		deflater.setInput(raw);
		deflater.finish();
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		while (!deflater.finished()) {
			z.write(buf, 0, deflater.deflate(buf));
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		byte[] ihdr = { (byte) (w >> 24), (byte) (w >> 16), (byte) (w >> 8), (byte) w, (byte) (h >> 24), (byte) (h >> 16), (byte) (h >> 8), (byte) h, 8, 2, 0, 0, 0 };
		chunk(out, "IHDR", ihdr);
		chunk(out, "IDAT", z.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
		int n = data.length;
		out.writeBytes(new byte[] { (byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n });
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		out.writeBytes(t);
		out.writeBytes(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		long c = crc.getValue();
		out.writeBytes(new byte[] { (byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c });
	}

	/** A tiny placeholder apk: a zip naming the package and version (not installable). */
	static byte[] apk(String pkg, int versionCode, String version) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (ZipOutputStream zip = new ZipOutputStream(out)) {
				zip.putNextEntry(new ZipEntry("META-INF/HALL-PLACEHOLDER.txt"));
				zip.write(("Placeholder apk from the stand-in hall server\npackage=" + pkg + "\nversionCode=" + versionCode
						+ "\nversionName=" + version + "\n").getBytes(StandardCharsets.UTF_8));
				zip.closeEntry();
			}
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
