/*
 * Listener with three callbacks, each given a ConnectionEvent, for connect, disconnect and receive
 * notifications.
 */
package valtatix.comm;

import java.util.EventListener;

public interface ConnectionListener extends EventListener 
{
	public void connected(ConnectionEvent evt);
	public void disconnected(ConnectionEvent evt);
	public void received(ConnectionEvent evt);
}
