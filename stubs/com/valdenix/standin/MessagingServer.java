// Stand-in for the FCM legacy send server, the UFOSend sms_connect server and the Twilio Messages
// API: not the real services. Loopback only; every answer is computed from the request.
package com.valdenix.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.twilio.Twilio;
import com.twilio.http.NetworkHttpClient;
import com.twilio.http.Request;
import com.twilio.http.Response;
import com.twilio.http.TwilioRestClient;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessagingServer {
	public static final String FCM_PATH = "/fcm/send";
	public static final String UFO_PATH = "/v3.0/sms_connect.php";
	public static final String TWILIO_PATH = "/2010-04-01/Accounts/";

	/** Credits each UFOSend account starts with; every SMS part costs one. */
	private static final int START_CREDITS = 1000;
	private static final Map<String, Integer> credits = new HashMap<String, Integer>();
	private static final AtomicLong multicastId = new AtomicLong(System.currentTimeMillis());

	/** Starts on 127.0.0.1; port 0 takes a free port (see getAddress().getPort()). */
	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(FCM_PATH, MessagingServer::fcm);
		server.createContext(UFO_PATH, MessagingServer::ufo);
		server.createContext(TWILIO_PATH, MessagingServer::twilio);
		server.start();
		return server;
	}

	/** Each target (to, or each of registration_ids) succeeds with its own message id. */
	private static void fcm(HttpExchange ex) throws IOException {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		// Any non-empty key= value is accepted here, unlike FCM, which answered 401 to a key not
		// valid for the sender's project.
		if (auth == null || !auth.startsWith("key=") || auth.length() == 4) {
			String msg = "The request's Authentication (Server-) Key contained an invalid or empty key.";
			reply(ex, 401, "text/html", "<HTML><HEAD><TITLE>" + msg + "</TITLE></HEAD><BODY><H1>" + msg
					+ "</H1><H2>Error 401</H2></BODY></HTML>");
			return;
		}
		JSONObject req = new JSONObject(body(ex));
		JSONArray targets = req.has("to") ? new JSONArray().put(req.getString("to")) : req.getJSONArray("registration_ids");
		long id = multicastId.incrementAndGet();
		JSONArray results = new JSONArray();
		// Every target counts as a success, whereas FCM reported per-token failures such as
		// NotRegistered in that token's result.
		for (int i = 0; i < targets.length(); i++)
			results.put(new JSONObject().put("message_id", "0:" + id + "%" + Integer.toHexString(targets.getString(i).hashCode())));
		reply(ex, 200, "application/json", new JSONObject().put("multicast_id", id).put("success", targets.length())
				.put("failure", 0).put("canonical_ids", 0).put("results", results).toString());
	}

	/** Sends to each user_json entry with a mobile and charges the account one credit per SMS part. */
	private static void ufo(HttpExchange ex) throws IOException {
		Map<String, String> form = form(body(ex));
		JSONObject resp = new JSONObject();
		String key = form.get("api_key");
		if (key == null || key.isEmpty()) {
			// return code is the stand-in's own
			reply(ex, 200, "application/json", resp.put("status", 0).put("return_code", 101).toString());
			return;
		}
		JSONObject meta = new JSONObject(form.get("meta_json"));
		JSONArray users = new JSONArray(form.get("user_json"));
		int sent = 0;
		for (int i = 0; i < users.length(); i++)
			if (!users.getJSONObject(i).optString("mobile").isEmpty())
				sent++;
		String content = meta.getString("sms_content");
		int parts = parts(content);
		String account = form.get("account_name");
		int before;
		synchronized (credits) {
			before = credits.getOrDefault(account, START_CREDITS);
			credits.put(account, before - parts * sent);
		}
		String sender = meta.optString("sender");
		resp.put("status", 1).put("return_code", 0).put("num_input_users", users.length()).put("num_user_sent", sent)
				.put("credits_before_send", before).put("credits_after_send", before - parts * sent).put("sms_merge", "0")
				.put("original_word_count", String.valueOf(content.length())).put("original_sms_count", String.valueOf(parts))
				.put("total_sms_count", parts * sent).put("customized_sender", sender.isEmpty() ? 0 : 1)
				.put("sender", sender.isEmpty() ? "INFO" : sender).put("this_sendout_cost", String.valueOf(parts * sent));
		reply(ex, 200, "application/json", resp.toString());
	}

	/** POST .../Accounts/{AccountSid}/Messages.json: the created message, queued. */
	private static void twilio(HttpExchange ex) throws IOException {
		// No Authorization check is made, whereas Twilio answers 401 when the account credentials
		// are missing or wrong.
		String path = ex.getRequestURI().getPath();
		String account = path.substring(TWILIO_PATH.length(), path.indexOf('/', TWILIO_PATH.length()));
		Map<String, String> form = form(body(ex));
		String sid = "SM" + UUID.randomUUID().toString().replace("-", "");
		String now = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).format(ZonedDateTime.now(ZoneOffset.UTC));
		// To and From are not required, whereas Twilio rejects a message without them; the reply
		// also has fewer fields than Twilio's message resource, lacking price and error_code among
		// others.
		JSONObject msg = new JSONObject().put("sid", sid).put("account_sid", account).put("to", form.get("To"))
				.put("from", form.get("From")).put("body", form.get("Body")).put("status", "queued")
				.put("direction", "outbound-api").put("api_version", "2010-04-01")
				.put("num_segments", String.valueOf(parts(form.get("Body")))).put("num_media", "0")
				.put("date_created", now).put("date_updated", now)
				.put("uri", TWILIO_PATH + account + "/Messages/" + sid + ".json");
		reply(ex, 201, "application/json", msg.toString());
	}

	/** SMS parts: 160 GSM / 70 UCS-2 characters in one, 153 / 67 per part when split. */
	private static int parts(String text) {
		// Treats every character below 128 as GSM, whereas the GSM 7-bit alphabet also holds some
		// non-ASCII letters and counts characters such as { as two, so segment counts can differ
		// from Twilio's.
		boolean ucs2 = !text.chars().allMatch(c -> c < 128);
		int one = ucs2 ? 70 : 160, per = ucs2 ? 67 : 153;
		return text.length() <= one ? 1 : (text.length() + per - 1) / per;
	}

	private static String body(HttpExchange ex) throws IOException {
		return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	}

	private static Map<String, String> form(String body) {
		Map<String, String> map = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return map;
	}

	private static void reply(HttpExchange ex, int status, String type, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(bytes);
		}
	}

	/**
	 * Routes the Twilio SDK to the stand-in on the given port: sets the credentials and a rest client
	 * whose HTTP client sends api.twilio.com requests to loopback. Twilio.init with the same
	 * credentials keeps this client.
	 */
	public static void routeTwilio(String accountSid, String authToken, int port) {
		Twilio.init(accountSid, authToken);
		Twilio.setRestClient(new TwilioRestClient.Builder(accountSid, authToken).httpClient(new NetworkHttpClient() {
			@Override
			public Response makeRequest(Request request) {
				Request r = new Request(request.getMethod(), request.getUrl().replace("https://api.twilio.com", "http://localhost:" + port));
				r.setAuth(request.getUsername(), request.getPassword());
				for (Map.Entry<String, List<String>> en : request.getPostParams().entrySet())
					en.getValue().forEach(v -> r.addPostParam(en.getKey(), v));
				for (Map.Entry<String, List<String>> en : request.getQueryParams().entrySet())
					en.getValue().forEach(v -> r.addQueryParam(en.getKey(), v));
				for (Map.Entry<String, List<String>> en : request.getHeaderParams().entrySet())
					en.getValue().forEach(v -> r.addHeaderParam(en.getKey(), v));
				return super.makeRequest(r);
			}
		}).build());
	}

	/** Runs the stand-in on the port given as the first argument (default: a free one) until killed. */
	public static void main(String[] args) throws Exception {
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		System.out.println("FCM send:    " + base + FCM_PATH);
		System.out.println("UFOSend:     " + base + UFO_PATH);
		System.out.println("Twilio:      " + base + TWILIO_PATH + "{AccountSid}/Messages.json");
		Thread.sleep(Long.MAX_VALUE);
	}
}
