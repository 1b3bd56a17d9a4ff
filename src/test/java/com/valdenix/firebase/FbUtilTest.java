/*
 * Runs FbUtil against a MessagingServer started inside the test JVM. FbUtil's static URL and key
 * are pointed at it before any test, and the server is stopped after all of them. These settings
 * are static, so every test in the class shares them.
 */
package com.valdenix.firebase;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import com.valdenix.standin.MessagingServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class FbUtilTest {
	private static HttpServer server;

	@BeforeClass
	public static void start() throws Exception {
		server = MessagingServer.start(0);
		// The port is read back from the server's address, so the URL matches the port it actually
		// bound.
		FbUtil.HTTP_URL = "http://127.0.0.1:" + server.getAddress().getPort() + MessagingServer.FCM_PATH;
		FbUtil.AUTH_KEY = "test-key";
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	@Test
	public void sendsToEachTarget() {
		FbResp resp = FbUtil.sendNotification(new String[] { "tokA", "tokB" }, "Title", "Body");
		assertEquals(Integer.valueOf(2), resp.getSuccess());
		assertEquals(Integer.valueOf(0), resp.getFailure());
		// One result per token sent, in the order the tokens were given.
		assertEquals(2, resp.getResults().length);
		assertNotNull(resp.getResults()[1].getMessage_id());
		assertTrue(resp.getRespText().contains("multicast_id"));
	}

	@Test
	public void emptyKeyIsRefused() {
		// the header map is built once, so the key is blanked in it
		String auth = FbUtil.getHeader().put("Authorization", "key=");
		try {
			// With the key blanked, the test expects sendData to return null rather than throw.
			assertNull(FbUtil.sendData("tokA", "payload"));
		} finally {
			// put returned the previous value, which is restored here even if the assertion fails,
			// so later tests keep a usable key.
			FbUtil.getHeader().put("Authorization", auth);
		}
	}
}
