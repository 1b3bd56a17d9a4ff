package valtatix.comm;

import java.util.LinkedList;

import javax.websocket.DeploymentException;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

import org.glassfish.tyrus.server.Server;

/**
 * WebSocket server class
 * 
 *
 */
@ServerEndpoint("/{client-id}")
public class WebSocketServer
{ 
	private static Server server;
	/**
	 * Static so that every endpoint instance the container creates shares one list of open
	 * sessions.
	 */
	private static final LinkedList<Session> clients=new LinkedList<Session>();
	
	/**
	 * The container builds endpoint instances through this no-argument constructor, so it must
	 * stay public and do nothing.
	 */
	public WebSocketServer()
	{}

	public WebSocketServer(String hostname,int port,String path)
	{
		// Deploys this class itself as the endpoint; clients connect under the given path followed
		// by a client id.
		server = new Server(hostname,port,path,null,WebSocketServer.class);
		try {
			server.start();
		} catch (DeploymentException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Called when a message arrived from a client
	 * @param session Session
	 * @param msg Message from client
	 */
	@OnMessage
    public void onMessage(Session session,String msg) {
		try {
            System.out.println("received msg "+msg+" from "+session.getId());
        } catch (Exception e) {
            e.printStackTrace();
        }
	}

	/**
	 * Called when a client is connected to this WebSocket
	 * @param session Session
	 */
	@OnOpen
	public void open(Session session)
	{
		synchronized(clients) { clients.add(session); }
		System.out.println("New session opened: "+session.getId());
	}

	/**
	 * Called when an error occurs on a session of this WebSocket
	 * @param session Session
	 * @param t Throwable
	 */
	@OnError
	public void error(Session session,Throwable t)
	{
		System.err.println("Error on session "+session.getId());
	}

	/**
	 * Called when a client is disconnected from this WebSocket
	 * @param session Session
	 */
	@OnClose
	public void closedConnection(Session session)
	{
		// Removing on close keeps the list limited to sessions that are still open.
		synchronized(clients) { clients.remove(session); }
		System.out.println("session closed: "+session.getId());
	}
}
