/*
 * Runs a Tyrus echo endpoint offering the ocpp1.6 subprotocol and drives WebSocketClient against
 * it. A send before any listener is registered fails; after that, each round sends a message,
 * waits for the opened and received events from the queue, reads the echo once, then closes and
 * waits for the closed event.
 */
package valtatix.comm;

import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.websocket.OnMessage;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

import org.glassfish.tyrus.server.Server;
import org.junit.Test;

public class WebSocketClientTest
{
	/** Answers each message with the negotiated subprotocol and the message. */
	@ServerEndpoint(value = "/echo", subprotocols = "ocpp1.6")
	public static class Echo
	{
		@OnMessage
		public String echo(String msg, Session s)
		{
			// Putting the negotiated subprotocol first lets the test see that the client asked for
			// ocpp1.6.
			return s.getNegotiatedSubprotocol() + ":" + msg;
		}
	}

	/** Listener that queues the type of each event it gets. */
	static ConnectionListener listener(final LinkedBlockingQueue<Integer> q)
	{
		return new ConnectionListener()
		{
			public void connected(ConnectionEvent e) { q.add(e.getType()); }
			// A disconnect queues -1, which fails any of the event-type checks that poll the
			// queue.
			public void disconnected(ConnectionEvent e) { q.add(-1); }
			public void received(ConnectionEvent e) { q.add(e.getType()); }
		};
	}

	static int freePort() throws Exception
	{
		// Binds port 0 to get a free port; try-with-resources closes the socket before the port is
		// returned.
		try (ServerSocket ss = new ServerSocket(0)) { return ss.getLocalPort(); }
	}

	@Test
	public void sendReceiveCloseReconnect() throws Exception
	{
		int port = freePort();
		Server server = new Server("localhost", port, "/", null, Echo.class);
		server.start();
		String url = "ws://localhost:" + port + "/echo";
		LinkedBlockingQueue<Integer> q = new LinkedBlockingQueue<Integer>();
		try
		{
			assertFalse(WebSocketClient.sendText("x", url));
			WebSocketClient.addListener(url, listener(q));
			for (String msg : new String[] { "hi", "again" })
			{
				assertTrue(WebSocketClient.sendText(msg, url));
				assertEquals(Integer.valueOf(ConnectionEvent.OPENED), q.poll(5, TimeUnit.SECONDS));
				assertEquals(Integer.valueOf(ConnectionEvent.RECEIVED), q.poll(5, TimeUnit.SECONDS));
				assertEquals("ocpp1.6:" + msg, WebSocketClient.getMessage(url));
				// getMessage hands each message out once, so a second read gives null.
				assertNull(WebSocketClient.getMessage(url));
				WebSocketClient.close(url);
				assertEquals(Integer.valueOf(ConnectionEvent.CLOSED), q.poll(5, TimeUnit.SECONDS));
			}
		}
		finally
		{
			server.stop();
		}
	}
}
