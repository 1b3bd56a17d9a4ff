/*
 * An EventObject carrying a byte array. The same array reference is stored and returned, so a
 * change made by one listener is seen by the rest.
 */
package valtatix.util;

import java.util.EventObject;

/**
 * Event carrying data from a DataSource.
 */
public class DataEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	/**
	 * Received data.
	 */
	private byte[] data;
	
	public DataEvent(Object source, byte[] data) {
		super(source);
		this.data = data;
	}
	
	public byte[] getData() { return data; }
}
