/*
 * An EventObject that tags its source with one of the OPENED, CLOSED or RECEIVED codes. The
 * constructor does not check the value, so any int is stored.
 */
package valtatix.comm;

import java.util.EventObject;

/**
 * Event for a change on a connection.
 */
public class ConnectionEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	/**
	 * Indicate the connection is opened.
	 */
	public static final int OPENED = 0;
	/**
	 * Indicate the connection is closed.
	 */
	public static final int CLOSED = 1;
	/**
	 * Indicate a message is received.
	 */
	public static final int RECEIVED = 2;
	/**
	 * Type of the event.
	 * @see #OPENED
	 * @see #CLOSED
	 * @see #RECEIVED
	 */
	private int type;
	
	public ConnectionEvent(Object source, int type) {
		super(source);
		this.type = type;
	}
	
	public int getType() { return type; }
}
