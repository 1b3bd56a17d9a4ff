/*
 * Sends Firebase Cloud Messaging requests. Each sendNotification and sendData overload builds an
 * FbMsg for either one target or an array of registration ids, adds a notification or a data
 * payload, and passes it to send. send serializes the message to JSON, posts it to HTTP_URL with
 * the shared header map, parses the reply into an FbResp and keeps the raw text on it. The
 * wrappers log any exception and return null, while send logs and rethrows.
 */
package com.valdenix.firebase;

import com.valdenix.util.GsonUtil;
import com.valdenix.util.HttpUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class FbUtil {
	private static final Logger logger = Logger.getLogger(FbUtil.class);

	public static final String CONTEXT_TYPE = "application/json";

	public static String HTTP_URL = "https://fcm.googleapis.com/fcm/send";
	public static String AUTH_KEY = "YOUR_FCM_SERVER_KEY";

	/**
	 * The map is built once on the first getHeader call and then reused, so a change to AUTH_KEY
	 * after that call does not reach the Authorization header.
	 */
	private static Map<String, String> HEADER_MAP = null;

	/**
	 * Synchronized so that concurrent first calls cannot create two maps.
	 */
	public static synchronized Map<String, String> getHeader() {
		if (HEADER_MAP == null) {
			HEADER_MAP = new HashMap<String, String>();

			HEADER_MAP.put("Content-Type", CONTEXT_TYPE);
			HEADER_MAP.put("Authorization", "key=" + AUTH_KEY);
		}

		return HEADER_MAP;
	}

	public static FbResp sendNotification(String to, String title, String body) {
		FbResp resp = null;

		try {
			FbMsg msg = new FbMsg();
			msg.setTo(to);
			msg.setNotification(new Notification(title, body));

			resp = send(msg);

		} catch (Exception e) {
			logger.error("Failed to send notification to:" + to + ", title:" + title + ", body:" + body, e);
		}

		return resp;
	}

	public static FbResp sendNotification(String[] regIds, String title, String body) {
		FbResp resp = null;

		try {
			FbMsg msg = new FbMsg();
			msg.setRegistration_ids(regIds);
			msg.setNotification(new Notification(title, body));

			resp = send(msg);

		} catch (Exception e) {
			logger.error("Failed to send notification to:" + regIds.length + ", title:" + title + ", body:" + body, e);
		}

		return resp;
	}

	public static FbResp send(FbMsg msg) throws Exception {
		FbResp resp = null;

		try {
			String req = GsonUtil.toJson(msg);
			logger.info("Req:" + req);
			String respText = HttpUtil.postJson(HTTP_URL, req, getHeader());
			logger.info("Resp:" + respText);

			// setRespText keeps the unparsed body on the result next to the parsed fields.
			resp = GsonUtil.fromJsonDatetime(respText, FbResp.class);
			resp.setRespText(respText);

		} catch (Exception e) {
			logger.error("Failed to send msg:" + msg.getClass() + ", to:" + msg.getTo() + ", notification:"
					+ msg.getNotification() + ", data:" + msg.getData());
			// The exception is rethrown so that each wrapper can log its own payload details and
			// return null.
			throw e;
		}

		return resp;
	}

	public static FbResp sendData(String to, Object data) {
		FbResp resp = null;

		try {
			FbMsg msg = new FbMsg();
			msg.setTo(to);
			msg.setData(data);

			resp = send(msg);

		} catch (Exception e) {
			logger.error("Failed to send data to:" + to + ", data:" + data, e);
		}

		return resp;
	}

	public static FbResp sendData(String[] regIds, Object data) {
		FbResp resp = null;

		try {
			FbMsg msg = new FbMsg();
			msg.setRegistration_ids(regIds);
			msg.setData(data);

			resp = send(msg);

		} catch (Exception e) {
			logger.error("Failed to send data to:" + regIds.length + ", data:" + data, e);
		}

		return resp;
	}
}
