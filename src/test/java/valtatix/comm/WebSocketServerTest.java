/*
 * Starts WebSocketServer on a free port and connects with WebSocketClient. Reflection on the
 * server's static clients and server fields checks that the connection is tracked and then
 * dropped, and captured System.out shows that the message arrived.
 */
package valtatix.comm;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.glassfish.tyrus.server.Server;
import org.junit.Test;

public class WebSocketServerTest
{
	static Object field(String name) throws Exception
	{
		Field f = WebSocketServer.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	static boolean waitFor(java.util.concurrent.Callable<Boolean> c) throws Exception
	{
		// Polls up to 100 times at 50 ms, then returns one final check, so a slow condition gets
		// about five seconds.
		for (int i = 0; i < 100 && !c.call(); i++)
			Thread.sleep(50);
		return c.call();
	}

	@Test
	public void acceptsTracksAndReceives() throws Exception
	{
		int port = WebSocketClientTest.freePort();
		String url = "ws://localhost:" + port + "/ocpp/CP1";
		PrintStream out = System.out;
		final ByteArrayOutputStream buf = new ByteArrayOutputStream();
		new WebSocketServer("localhost", port, "/ocpp");
		final List<?> clients = (List<?>) field("clients");
		try
		{
			System.setOut(new PrintStream(buf, true));
			WebSocketClient.addListener(url, WebSocketClientTest.listener(new LinkedBlockingQueue<Integer>()));
			assertTrue(WebSocketClient.sendText("hello", url));
			assertTrue(waitFor(() -> buf.toString().contains("received msg hello from ")));
			assertEquals(1, clients.size());
			WebSocketClient.close(url);
			// Closing from the client side must remove the entry from clients.
			assertTrue(waitFor(() -> clients.isEmpty()));
		}
		finally
		{
			System.setOut(out);
			((Server) field("server")).stop();
		}
	}
}
