/*
 * Sends one SMS through TwilioUtil to a local HTTP server that MessagingServer starts and routes
 * the account's Twilio calls to, then checks the fields of the Message it returns.
 */
package com.valdenix.sms.twilio;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import com.twilio.rest.api.v2010.account.Message;
import com.valdenix.standin.MessagingServer;

import org.junit.Test;

public class TwilioUtilTest {
	@Test
	public void sendsSms() throws Exception {
		// Port 0 lets the OS pick a free port, which is read back from getAddress for routing.
		HttpServer server = MessagingServer.start(0);
		try {
			MessagingServer.routeTwilio("AC0123", "token", server.getAddress().getPort());
			Message msg = TwilioUtil.sendSms("AC0123", "token", "+15550001", "+15550002", "Hello", "http://localhost/cb");
			assertTrue(msg.getSid().startsWith("SM"));
			assertEquals("AC0123", msg.getAccountSid());
			assertEquals("+15550002", msg.getTo());
			assertEquals("+15550001", msg.getFrom().toString());
			assertEquals("Hello", msg.getBody());
			assertEquals(Message.Status.QUEUED, msg.getStatus());
		} finally {
			server.stop(0);
		}
	}
}
