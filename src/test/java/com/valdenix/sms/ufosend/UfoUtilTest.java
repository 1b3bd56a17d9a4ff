/*
 * Tests UfoUtil.sendSms against one local HTTP server shared by the class, started before the
 * tests and stopped after them; the URL joins the chosen port to MessagingServer's UFO path.
 */
package com.valdenix.sms.ufosend;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import com.valdenix.standin.MessagingServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class UfoUtilTest {
	private static HttpServer server;
	private static String url;

	@BeforeClass
	public static void start() throws Exception {
		server = MessagingServer.start(0);
		url = "http://127.0.0.1:" + server.getAddress().getPort() + MessagingServer.UFO_PATH;
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	@Test
	public void sendsSms() {
		UfoResponse resp = UfoUtil.sendSms(url, "acc@mail.example", "key", "55550000", "Sam", "Wong", "Code: 971209", "Shop");
		assertTrue(resp.isSuccessful());
		assertEquals(Integer.valueOf(1), resp.getNum_input_users());
		assertEquals(Integer.valueOf(1), resp.getNum_user_sent());
		// With one recipient, the balance must drop by exactly one credit between before and
		// after.
		assertEquals(1, resp.getCredits_before_send().subtract(resp.getCredits_after_send()).intValue());
		assertEquals("Shop", resp.getSender());
	}

	@Test
	public void missingKeyFails() {
		// An empty key with the seven-argument overload must give an unsuccessful response rather
		// than throw.
		UfoResponse resp = UfoUtil.sendSms(url, "acc@mail.example", "", "55550000", "Sam", "Wong", "Code: 971209");
		assertFalse(resp.isSuccessful());
	}
}
