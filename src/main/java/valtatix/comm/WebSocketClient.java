/*
 * Manages WebSocket client connections keyed by URL through five parallel static Vectors, where
 * index i of urls, sessions, listeners, messages and isSent belongs to one URL. addListener
 * creates a slot. sendText connects lazily when the slot's session is missing or closed, then
 * sends asynchronously. Container callbacks find their slot by matching the Session, store an
 * incoming text in messages and notify the listener, which collects the text with getMessage.
 * onClose clears the session so the next send reconnects.
 */
package valtatix.comm;

import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.websocket.ClientEndpoint;
import javax.websocket.ClientEndpointConfig;
import javax.websocket.CloseReason;
import javax.websocket.ContainerProvider;
import javax.websocket.DeploymentException;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;

import valtatix.util.Logger;

@ClientEndpoint
public class WebSocketClient extends Endpoint
{
	private static Vector<String> urls = new Vector<String>();
	private static Vector<Session> sessions = new Vector<Session>();
	private static Vector<ConnectionListener> listeners = new Vector<ConnectionListener>();
	private static Vector<String> messages = new Vector<String>();
	/**
	 * Session of this endpoint instance, set in onOpen on the instance the container creates for
	 * each connection.
	 */
	private Session session;
	private static Vector<Boolean> isSent = new Vector<Boolean>();
	
	public static void addListener(String url, ConnectionListener l)
	{
		// Registering a known URL again only replaces its listener and keeps its session. A new
		// URL gets a slot with null session, message and sent flag.
		for(int i = 0; i < urls.size(); i++)
		{
			if(url.equals(urls.get(i)))
			{
				listeners.set(i, l);
				return;
			}
		}
		
		urls.addElement(url);
		sessions.addElement(null);
		listeners.addElement(l);
		messages.addElement(null);
		isSent.addElement(null);
	}
	
	public static void close(String url)
	{
		for (int i = 0; i < urls.size(); i++)
		{
			if(url.equals(urls.get(i)))
			{
				Logger.writeln("Closing web socket");
				try 
				{
					// Closes the matching slot's session with a try-again-later code; a slot with
					// no session is skipped.
					Session s = sessions.get(i);
					if (s != null)
						s.close(new CloseReason(CloseReason.CloseCodes.TRY_AGAIN_LATER,
								"Client wait more than 5000ms"));
				} 
				catch (IOException e) 
				{
					Logger.writeln(e.getMessage());
					// onClose clears the slot and reports CLOSED, also when it runs later on a
					// container thread; a closed session is not open, so the next send reconnects.
					sessions.set(i, null);
				}
			}
		}
	}
	
	/**
	 * Opens a connection and stores its session in the matching slot, clears any pending message
	 * and reports OPENED to the listener; container exceptions propagate to sendText.
	 */
	private static void connect(String url) throws DeploymentException, IOException
	{
		Logger.writeln("Connecting to " + url);
		// create an client end point config
		ClientEndpointConfig.Builder configBuilder = ClientEndpointConfig.Builder.create();
		
		configBuilder.configurator(new ClientEndpointConfig.Configurator()
		{
		
			@Override
			public void beforeRequest(Map<String, List<String>> headers)
			{
				// Requests the ocpp1.6 subprotocol and WebSocket version 13 on the opening
				// handshake.
				headers.put("Sec-WebSocket-Protocol", Arrays.asList("ocpp1.6"));
				headers.put("Sec-WebSocket-Version", Arrays.asList("13"));
			}
		});
		final ClientEndpointConfig clientConfig = configBuilder.build();

		// Passing the class makes the container create a WebSocketClient instance, whose onOpen
		// installs the message handler.
		Session s = ContainerProvider.getWebSocketContainer().connectToServer(WebSocketClient.class, clientConfig, URI.create(url));

		for(int i = 0; i < urls.size(); i++)
		{
			if(url.equals(urls.get(i)))
			{
				Logger.writeln("New session at " + i);
				sessions.set(i, s);
				messages.set(i, null);
				listeners.get(i).connected(new ConnectionEvent(s, ConnectionEvent.OPENED));
				
				isSent.set(i, false);
			}
		}
	}	
	
	@Override
	public void onOpen(Session session, EndpointConfig config)
	{
		// A max idle timeout of 0 means the session never expires for inactivity.
		session.setMaxIdleTimeout(0);
		Logger.writeln("Session " + session.getId() + " opened");
		this.session = session;

		this.session.addMessageHandler(new MessageHandler.Whole<String>()
		{
			@Override
			public void onMessage(String msg)
			{
				System.out.println("onMessage: " + msg);
				// Matches by Session so the text goes to the slot whose connection received it; a
				// newer message overwrites one not yet collected.
				for(int i = 0; i < sessions.size(); i++)
				{
					if(session.equals(sessions.get(i)))
					{
						messages.set(i, msg); 
						isSent.set(i, false);
						listeners.get(i).received(new ConnectionEvent(WebSocketClient.this, ConnectionEvent.RECEIVED));
					}
				}
			}
		});
	}
	
	@Override
	public void onClose(Session session, CloseReason reason)
	{
		Logger.writeln("Session " + session.getId() + " closed with reason : " + reason.getReasonPhrase());
		for(int i = 0; i < sessions.size(); i++)
		{
			if(session.equals(sessions.get(i)))
			{
				// Closure is reported through connected() with a CLOSED event, so the event type
				// tells opening and closing apart.
				listeners.get(i).connected(new ConnectionEvent(this, ConnectionEvent.CLOSED));
				sessions.set(i, null);
			}
		}
	}
	
	@Override
	public void onError(Session session, Throwable thr)
	{
		Logger.writeln("Web Socket error");
		for(int i = 0; i < sessions.size(); i++)
		{
			if(session.equals(sessions.get(i)))
			{
				Logger.writeln(urls.get(i) + " error");
			}
		}
		thr.printStackTrace();
	}
	
	/**
	 * Hands out the last received message once and clears it, so a second call returns null until
	 * another arrives; an unknown URL also gives null.
	 */
	public static String getMessage(String url)
	{
		for(int i = 0; i < urls.size(); i++)
		{
			if(url.equals(urls.get(i)))
			{
				String msg = messages.get(i);
				messages.set(i, null);
				return msg;
			}
		}
		return null;
	}
	
	public Session getSession()
	{
		return session;
	}
	
	/**
	 * Finds this instance's URL through its session; returns null when no slot holds that session.
	 */
	public String getURL()
	{
		for(int i = 0; i < sessions.size(); i++)
		{
			if(session.equals(sessions.get(i)))
			{
				return urls.get(i);
			}
		}
		return null;
	}
	
	/**
	 * Synchronized on the class, so concurrent callers cannot reconnect the same URL twice.
	 * Returns true only when the text was handed to an open session's async sender. Connection
	 * failures are logged and give false.
	 */
	public synchronized static boolean sendText(String msg, String url) 
	{
		boolean isSend = false;
		try
		{
			for(int i = 0; i < urls.size(); i++)
			{
				if (url.equals(urls.get(i)))
				{
					Session s = sessions.get(i);
					if(s == null || !s.isOpen())
					{
						connect(url);
					}
					
					// Read again because connect may have stored a new session in the slot.
					s = sessions.get(i);
					if(s != null && s.isOpen())
					{
						sessions.get(i).getAsyncRemote().sendText(msg);
						isSend = true;
					}
					else
					{
						Logger.writeln("Session is null / is not open.");
					}
				}
			}
		}
		catch (DeploymentException | IOException e)
		{
			Logger.writeln(e.getMessage());
		}
		return isSend;
	}

	public boolean isOpen()
	{
		if(session == null)
		{
			return false;
		}
		return session.isOpen();
	}


}
