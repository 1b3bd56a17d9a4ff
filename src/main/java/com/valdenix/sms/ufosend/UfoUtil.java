/*
 * Sends one SMS through the UfoSend HTTP API. It builds a UfoRequest with one recipient, logs the
 * request JSON, posts the api key, the account name and the JSON-encoded meta and user parts as
 * form parameters, and parses the reply into a UfoResponse. The seven-argument overload passes a
 * null sender.
 */
package com.valdenix.sms.ufosend;

import com.valdenix.util.GsonUtil;
import com.valdenix.util.HttpUtil;
import com.valdenix.util.StringUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class UfoUtil {

	private static final Logger logger = Logger.getLogger(UfoUtil.class);

	public static UfoResponse sendSms(String url, String accountName, String apiKey, String smsTo,
			String recipientFirstName, String recipientLastName, String content) {
		return sendSms(url, accountName, apiKey, smsTo, recipientFirstName, recipientLastName, content, null);
	}

	public static UfoResponse sendSms(String url, String accountName, String apiKey, String smsTo,
			String recipientFirstName, String recipientLastName, String content, String sender) {
		logger.info("Sending sms to " + smsTo + ", content:" + content);

		UfoResponse resp = null;

		UfoRequest req = new UfoRequest();
		req.setAccount_name(accountName);
		req.setApi_key(apiKey);

		req.setMeta_json(new MetaObj());
		req.getMeta_json().setSms_content(content);

		// A null or empty sender leaves the MetaObj sender null.
		if (!StringUtil.isEmpty(sender)) {
			req.getMeta_json().setSender(sender);
		}

		UserObj[] users = new UserObj[1];
		users[0] = new UserObj();
		users[0].setMobile(smsTo);
		users[0].setFirstname(recipientFirstName);
		users[0].setLastname(recipientLastName);
		req.setUser_json(users);

		try {
			// keep the api key out of the logged request
			req.setApi_key(null);
			String reqJson = GsonUtil.toJson(req);
			// The key is restored right after serialization because the form map below reads it
			// back from req.
			req.setApi_key(apiKey);
			logger.info("Req:" + reqJson);

			Map<String, String> parmMap = new HashMap<String, String>();
			parmMap.put("api_key", req.getApi_key());
			parmMap.put("account_name", req.getAccount_name());
			// meta_json and user_json are sent as JSON strings inside ordinary form fields, not as
			// a JSON body.
			parmMap.put("meta_json", GsonUtil.toJson(req.getMeta_json()));
			parmMap.put("user_json", GsonUtil.toJson(req.getUser_json()));

			String respText = HttpUtil.post(url, parmMap);
			logger.info("Resp:" + respText);

			// Only IOException is caught and turned into a null result; other exceptions reach the
			// caller.
			resp = GsonUtil.fromJsonDateOnly(respText, UfoResponse.class);
		} catch (IOException e) {
			logger.error("Failed to send sms to:" + smsTo, e);
		}

		return resp;
	}
}
