package valtatix.util;

import java.util.EventListener;

/**
 * Listener for value changes.
 */
public interface ValueChangeListener extends EventListener {
	/**
	 * Receives the event that carries the new value.
	 */
	public void valueChanged(ValueChangeEvent e);
}
