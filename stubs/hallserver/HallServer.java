/*
 * Stand-in for the game hall's servers: a plain stand-in, not the real server. One loopback HTTP port
 * answers every host the app names (product.gamehall.example, res.gamehall.example, the upload host,
 * api.boardgames.example, the statistics server): runs set http.proxyHost=127.0.0.1 and
 * http.proxyPort=<port>, so requests come in proxy form and are dispatched by URL path and body:
 *   - any POST of {"id", "msgBody"}: the hall protocol (answers in Hall; 0x7131 comes back gzipped),
 *   - ".../ums/..." (index.php?/ums/postEvent ...): the statistics posts,
 *   - "...uploadPhoto...": the multipart image upload, replying {"status", "info"},
 *   - "/chess/loading", "/chess/ad": the start-page and scratch ad-image lists,
 *   - GET of a file (icons, roles, apks, bag icons, ads, uploads), with Range support,
 *   - GET of the shop, forum and activities web pages (mall.shop.example, bbs.gamehall.example, www.gamehub.example).
 * State is seeded from hall-data.json: the system property hallserver.data, else the class-path resource
 * hallserver/hall-data.json, else stubs/hallserver/hall-data.json under the working directory or a parent.
 * Each verification code it "sends" by SMS is printed to stdout, so a user can type it.
 */
package hallserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class HallServer {
	private static final String TAG = "HallServer";
	private static final String DATA = "stubs/hallserver/hall-data.json";

	private final HttpServer mServer;
	private final ExecutorService mExecutor;
	private final Hall mHall;
	private final PayServer mPay;
	private final List<Integer> mReceivedIds = new ArrayList<>();
	private final List<String> mReceivedBodies = new ArrayList<>();

	private HallServer(HttpServer server, ExecutorService executor, Hall hall) {
		mServer = server;
		mExecutor = executor;
		mHall = hall;
		mPay = new PayServer(hall);
	}

	/** Starts on 127.0.0.1:port (0 = any free port), seeded from the default data file. */
	public static HallServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		ExecutorService executor = Executors.newFixedThreadPool(8, r -> {
			Thread t = new Thread(r, TAG);
			t.setDaemon(true);
			return t;
		});
		HallServer hall = new HallServer(server, executor, new Hall(loadData()));
		server.createContext("/", hall::handle);
		server.setExecutor(executor);
		server.start();
		return hall;
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
		mExecutor.shutdownNow();
	}

	/** Makes the server offer this hall version on the update check; a client older than minVersion must update. */
	public void setHallVersion(String version, String minVersion) {
		mHall.setHallVersion(version, minVersion);
	}

	/** Publishes a notice that the next polls hand out. */
	public void addNotice(String promulgator, String title, String content, int days) {
		mHall.addNotice(promulgator, title, content, days);
	}

	/** Sets the players in a game (the online counts that polls report). */
	public void setOnline(int gameId, int players) {
		mHall.setOnline(gameId, players);
	}

	/** The feedback topics and replies received: topicId and fbContent each. */
	public List<JsonObject> getFeedback() {
		return mHall.feedback();
	}

	/** Renames the game on the server, shown (display 1) or hidden (0), as 0x7154 then tells the hall. */
	public void renameGame(int gameId, String name, int display) {
		mHall.renameGame(gameId, name, display);
	}

	/** Allows at most n visitor accounts per device from now on (0: every visitor registration is refused). */
	public void setVisitorsPerDevice(int n) {
		mHall.setVisitorsPerDevice(n);
	}

	/** Sets the little games' daily limits: flip-card draws and scratch cards per account and day. */
	public void setDailyLimits(int flips, int scratches) {
		mHall.setDailyLimits(flips, scratches);
	}

	/** Scratch cards draw their diamonds from these amounts from now on. */
	public void setScratchAmounts(int... amounts) {
		mHall.setScratchAmounts(amounts);
	}

	/** The diamonds one flip-card draw costs, and whether the card list is sent (else the client uses its own). */
	public void setFlipCards(int consumption, boolean sendList) {
		mHall.setFlipCards(consumption, sendList);
	}

	/** Puts count new items of this bag config id into the account's bag (as past money-tree claims). */
	public void putInBag(String userName, int id, int count) {
		mHall.putInBag(userName, id, count);
	}

	/** The last code "sent" by SMS to this phone and not used yet, or null. */
	public String getSentCode(long phone) {
		return mHall.getSentCode(phone);
	}

	/** The payment SDK's servers beside the hall's. */
	public PayServer getPayServer() {
		return mPay;
	}

	/** The hall protocol ids received so far, in order of arrival. */
	public List<Integer> getReceivedIds() {
		synchronized (mReceivedIds) {
			return new ArrayList<>(mReceivedIds);
		}
	}

	/** The message bodies (JSON text) received so far with this protocol id, in order of arrival. */
	public List<String> getReceivedBodies(int id) {
		List<String> bodies = new ArrayList<>();
		synchronized (mReceivedIds) {
			for (int i = 0; i < mReceivedIds.size(); i++) {
				if (mReceivedIds.get(i) == id) {
					bodies.add(mReceivedBodies.get(i));
				}
			}
		}
		return bodies;
	}

	/** Sets one value of the statistics server's online configuration (e.g. "reportpolicy"). */
	public void setStatisticsConfig(String key, String value) {
		mHall.setStatConfig(key, value);
	}

	/** The statistics posts received so far: "endpoint content" each. */
	public List<String> getStatisticsPosts() {
		return mHall.statPosts();
	}

	public static void main(String[] args) throws IOException {
		HallServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
		System.out.println("[" + TAG + "] listening on 127.0.0.1:" + server.getPort()
				+ " (run the app with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + server.getPort() + ")");
	}

	private static Hall.Data loadData() throws IOException {
		String prop = System.getProperty("hallserver.data");
		InputStream in = prop != null ? Files.newInputStream(Paths.get(prop)) : HallServer.class.getClassLoader().getResourceAsStream("hallserver/hall-data.json");
		for (Path dir = Paths.get("").toAbsolutePath(); in == null && dir != null; dir = dir.getParent()) {
			Path file = dir.resolve(DATA);
			in = Files.isRegularFile(file) ? Files.newInputStream(file) : null;
		}
		if (in == null) {
			throw new IOException("hall-data.json not found (set -Dhallserver.data=<file>)");
		}
		try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
			return Hall.GSON.fromJson(reader, Hall.Data.class);
		}
	}

	private void handle(HttpExchange ex) {
		try {
			URI uri = ex.getRequestURI();
			String host = uri.getHost() != null ? uri.getHost() + (uri.getPort() > 0 ? ":" + uri.getPort() : "") : ex.getRequestHeaders().getFirst("Host");
			String path = uri.getRawPath() == null ? "" : uri.getRawPath();
			String full = path + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
			String method = ex.getRequestMethod();
			byte[] body = ex.getRequestBody().readAllBytes();
			Hall.Res file = mHall.file(path);
			byte[] pay = PayServer.handles(host) ? mPay.answer(host, path, body) : null;
			String page = file == null && "GET".equals(method) ? mHall.webPage(host, path, uri.getRawQuery()) : null;
			if (pay != null) {
				send(ex, 200, "text/plain; charset=UTF-8", pay);
			} else if (full.contains("/ums/")) {
				String content = new String(body, StandardCharsets.UTF_8);
				// Cobub-style posts send the form field "content=<json>", URL-encoded or not.
				content = content.startsWith("content=") ? content.substring(8) : content;
				content = content.startsWith("%7B") ? URLDecoder.decode(content, "UTF-8") : content;
				String endpoint = full.substring(full.indexOf("/ums/"));
				json(ex, 200, mHall.statistics(endpoint, content));
			} else if (full.contains("uploadPhoto")) {
				upload(ex, host, body);
			} else if (path.endsWith("/chess/loading") || path.endsWith("/chess/ad")) {
				json(ex, 200, mHall.ads(path.endsWith("/loading")));
			} else if (file != null && ("GET".equals(method) || "HEAD".equals(method))) {
				serveFile(ex, file);
			} else if (page != null) {
				send(ex, 200, "text/html; charset=UTF-8", page.getBytes(StandardCharsets.UTF_8));
			} else if ("POST".equals(method) && body.length > 0) {
				protocol(ex, host, body);
			} else {
				send(ex, 404, "text/plain; charset=UTF-8", ("not found: " + full).getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			System.err.println("[" + TAG + "] " + e);
			try {
				send(ex, 500, "text/plain; charset=UTF-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			} catch (IOException ignored) {
				// the client went away
			}
		} finally {
			ex.close();
		}
	}

	/** The hall protocol: {"id": int, "msgBody": {...}} in, {"id": int, "msgBody": "<ack JSON text>"} out. */
	private void protocol(HttpExchange ex, String host, byte[] body) throws IOException {
		if (body.length > 2 && body[0] == (byte) 0x1f && body[1] == (byte) 0x8b) {
			body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
		}
		JsonObject req;
		int id;
		try {
			req = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
			id = req.get("id").getAsInt();
		} catch (RuntimeException e) {
			send(ex, 400, "text/plain; charset=UTF-8", "not a hall protocol message".getBytes(StandardCharsets.UTF_8));
			return;
		}
		synchronized (mReceivedIds) {
			mReceivedIds.add(id);
			JsonElement b = req.get("msgBody");
			mReceivedBodies.add(b != null && b.isJsonPrimitive() ? b.getAsString() : String.valueOf(b));
		}
		JsonElement mb = req.get("msgBody");
		JsonObject msg = mb == null || mb.isJsonNull() ? new JsonObject()
				: mb.isJsonObject() ? mb.getAsJsonObject() : JsonParser.parseString(mb.getAsString()).getAsJsonObject();
		JsonObject env = Hall.obj("id", id, "msgBody", Hall.GSON.toJson(mHall.answer(id, msg, host)));
		byte[] out = Hall.GSON.toJson(env).getBytes(StandardCharsets.UTF_8);
		if (id == 0x7131) {
			// The client gunzips the whole body itself, so no Content-Encoding header.
			ByteArrayOutputStream z = new ByteArrayOutputStream();
			try (GZIPOutputStream gz = new GZIPOutputStream(z)) {
				gz.write(out);
			}
			send(ex, 200, "application/octet-stream", z.toByteArray());
		} else {
			send(ex, 200, "text/plain; charset=UTF-8", out);
		}
	}

	/** multipart/form-data with one part named "file" (boundary from Content-Type). */
	private void upload(HttpExchange ex, String host, byte[] body) throws IOException {
		String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
		byte[] data = null;
		String name = ex.getRequestHeaders().getFirst("file");
		if (b.find()) {
			byte[] delim = ("--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
			int start = indexOf(body, delim, 0);
			int headEnd = start < 0 ? -1 : indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (headEnd > 0) {
				Matcher f = Pattern.compile("filename=\"([^\"]*)\"").matcher(new String(body, start, headEnd - start, StandardCharsets.UTF_8));
				name = f.find() ? f.group(1) : name;
				int end = indexOf(body, ("\r\n--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1), headEnd + 4);
				data = Arrays.copyOfRange(body, headEnd + 4, end < 0 ? body.length : end);
			}
		}
		json(ex, 200, mHall.upload(host, name, data));
	}

	private static void serveFile(HttpExchange ex, Hall.Res file) throws IOException {
		byte[] data = file.data;
		String range = ex.getRequestHeaders().getFirst("Range");
		Matcher r = range == null ? null : Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range.trim());
		if (r != null && r.matches() && !(r.group(1).isEmpty() && r.group(2).isEmpty())) {
			long len = data.length;
			long start = r.group(1).isEmpty() ? Math.max(0, len - Long.parseLong(r.group(2))) : Long.parseLong(r.group(1));
			long end = r.group(1).isEmpty() || r.group(2).isEmpty() ? len - 1 : Math.min(len - 1, Long.parseLong(r.group(2)));
			if (start >= len || start > end) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
				send(ex, 416, file.type, new byte[0]);
				return;
			}
			ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + len);
			send(ex, 206, file.type, Arrays.copyOfRange(data, (int) start, (int) end + 1));
			return;
		}
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		send(ex, 200, file.type, data);
	}

	private static void json(HttpExchange ex, int code, JsonElement json) throws IOException {
		send(ex, code, "application/json; charset=UTF-8", Hall.GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		boolean head = "HEAD".equals(ex.getRequestMethod());
		if (head) {
			ex.getResponseHeaders().set("Content-Length", String.valueOf(data.length));
		}
		ex.sendResponseHeaders(code, head || data.length == 0 ? -1 : data.length);
		if (!head && data.length > 0) {
			ex.getResponseBody().write(data);
		}
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
