package valtatix.util;

import java.util.EventObject;

/**
 * Event for a changed value.
 */
public class ValueChangeEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	/**
	 * Changed value.
	 */
	private int value;
	/**
	 * Serial counter shared by all events.
	 * Incremented by the constructor taking a flag, when the flag is SERIAL_ENABLE.
	 */
	private static long serial = 1;
	
	public static final boolean SERIAL_ENABLE = true;
	public static final boolean SERIAL_DISABLE = false;
	
	/**
	 * This constructor leaves the shared serial unchanged.
	 */
	public ValueChangeEvent(Object source, int value) {
		super(source);
		this.value = value;
	}
	
	// The serial is incremented only for SERIAL_ENABLE.
	public ValueChangeEvent(Object source, int value, boolean serialEnable) {
		super(source);
		this.value = value;
		// The counter is static, so getSerial returns the latest global count, not the count at
		// this event's creation.
		if(serialEnable) {
			serial++;
		}
	}
	
	public int getValue() { return value; }
	/**
	 * Returns the current serial counter.
	 * @return Serial counter
	 */
	public long getSerial() { return serial; }
	/**
	 * Reset when large number is not needed.
	 */
	public void resetSerial() { serial = 0; }
}
