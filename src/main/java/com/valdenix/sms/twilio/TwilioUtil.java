/*
 * Sends one SMS through the Twilio REST API with a status callback URL and returns the created
 * Message.
 */
package com.valdenix.sms.twilio;

import com.twilio.Twilio;
import com.twilio.rest.api.v2010.account.Message;
import com.twilio.type.PhoneNumber;

import java.net.URI;

import org.apache.log4j.Logger;

public class TwilioUtil {
	private static final Logger logger = Logger.getLogger(TwilioUtil.class);

	public static Message sendSms(String accountSid, String authToken, String phoneNumberFrom, String phoneNumberTo, String msg, String callBackUrl) {
		// Twilio.init sets global credentials, so every call re-initializes the shared client with
		// this account before it creates the message.
		Twilio.init(accountSid, authToken);

		return Message.creator(new PhoneNumber(phoneNumberTo), // to
				new PhoneNumber(phoneNumberFrom), // from
				msg).setStatusCallback(URI.create(callBackUrl)).create();
	}
}
