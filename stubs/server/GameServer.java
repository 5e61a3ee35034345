/*
 * Stand-in for the Immortalis game server (a game's server, not rebuilt):
 * plain, loopback only, JDK only. It prints each request (path and
 * parameters), keeps them for the tests that run it in-process, and answers
 * from what it is sent. Other GET paths are served from its file folder.
 *
 * Run: java stubs/server/GameServer.java [port] [file folder]
 * (defaults: 8080, src/main/assets, where the sound files are)
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GameServer {

	private final HttpServer mServer;
	private final File mFiles;
	private final List<Map<String, String>> mRequests = new ArrayList<Map<String, String>>();
	// social id -> day it last registered
	private final Map<String, LocalDate> mLogins = new HashMap<String, LocalDate>();
	// MAT API: device uuid -> uid
	private final Map<String, String> mMatUids = new HashMap<String, String>();
	private final Random mRandom = new Random();
	private int mRequestHistoryId = 0;

	public GameServer(int port, File files) throws IOException {
		mFiles = files;
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mServer.createContext("/", this::handle);
		mServer.start();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		File files = new File(args.length > 1 ? args[1] : "src/main/assets");
		new GameServer(port, files);
		System.out.println("GameServer on http://127.0.0.1:" + port + "/ serving " + files);
	}

	public void stop() {
		mServer.stop(0);
	}

	/**
	 * The parameters of each request to path (without its slashes) so far.
	 */
	public synchronized List<Map<String, String>> received(String path) {
		List<Map<String, String>> found = new ArrayList<Map<String, String>>();
		for (Map<String, String> request : mRequests) {
			if (path.equals(request.get("path"))) {
				found.add(request);
			}
		}
		return found;
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "");
		String body = new String(read(exchange.getRequestBody()), "UTF-8");
		Map<String, String> params = new TreeMap<String, String>();
		parseForm(exchange.getRequestURI().getRawQuery(), params);
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("application/json")) {
			params.put("json", body);
		} else {
			parseForm(body, params);
		}
		System.out.println(exchange.getRequestMethod() + " /" + path + " " + params);
		params.put("path", path);
		mRequests.add(params);

		String json;
		if (path.equals("login/register")) {
			LocalDate today = LocalDate.now();
			boolean already = today.equals(mLogins.put(params.get("social_id"), today));
			exchange.getResponseHeaders().add("Set-Cookie", "session=" + UUID.randomUUID() + "; Path=/");
			json = "{\"last_login_marketing\":{\"account_already_logined\":" + already
					+ ",\"date\":" + System.currentTimeMillis() + "}}";
		} else if (path.equals("purchaseandroid/purchase_request")) {
			json = "{\"request_history_id\":" + (++mRequestHistoryId) + "}";
		} else if (path.equals("purchaseandroid/update_purchase_request")) {
			json = answer(0, "Request " + params.get("request_history_id") + " now has status " + params.get("status"));
		} else if (path.equals("purchaseandroid/update_gc")) {
			json = answer(0, jsonString(params.get("purchase_data"), "productId") + " was added to your account.");
		} else if (path.equals("purchaseandroid/update_gc_amazon")) {
			json = answer(0, params.get("sku") + " was added to your account.");
		} else if (path.equals("purchaseandroid/start")) {
			json = isEmpty(params.get("uuid")) ? error("uuid missing") : "{\"nonce\":" + (mRandom.nextLong() >>> 1) + "}";
		} else if (path.equals("push/register") || path.equals("push/unregister")) {
			json = isEmpty(params.get("registration")) ? error("registration missing") : "{\"error_code\":0}";
		} else if (path.equals("MATApi/getUID")) {
			String uuid = jsonString(params.get("json"), "in");
			if (!mMatUids.containsKey(uuid)) {
				mMatUids.put(uuid, String.valueOf(mMatUids.size() + 1));
			}
			json = "{\"do_json\":\"" + mMatUids.get(uuid) + "\"}";
		} else if (path.equals("MATApi/insertMATAndroid")) {
			json = mMatUids.containsValue(jsonString(params.get("json"), "uid")) ? "{\"ok\":true}" : error("unknown uid");
		} else {
			File file = new File(mFiles, path);
			if (exchange.getRequestMethod().equals("GET") && file.isFile()) {
				send(exchange, 200, Files.readAllBytes(file.toPath()));
			} else {
				send(exchange, 404, ("Not found: /" + path).getBytes("UTF-8"));
			}
			return;
		}
		exchange.getResponseHeaders().add("Content-Type", "application/json");
		send(exchange, 200, json.getBytes("UTF-8"));
	}

	private static String answer(int status, String message) {
		return "{\"status\":" + status + ",\"message\":\"" + message.replace("\"", "\\\"") + "\"}";
	}

	private static String error(String message) {
		return "{\"error_code\":1,\"message\":\"" + message + "\"}";
	}

	private static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	// a string field of a flat JSON object
	private static String jsonString(String json, String field) {
		Matcher m = Pattern.compile("\"" + field + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json == null ? "" : json);
		return m.find() ? m.group(1) : null;
	}

	private static void parseForm(String form, Map<String, String> params) throws IOException {
		if (isEmpty(form)) {
			return;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
		}
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
