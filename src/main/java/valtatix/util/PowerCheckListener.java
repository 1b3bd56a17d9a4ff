package valtatix.util;

import java.util.EventListener;

import javax.swing.event.ChangeEvent;

/**
 * The listener interface for power events.
 */
public interface PowerCheckListener extends EventListener {
	/**
	 * Activated by AC power loss.
	 * 
	 * @param e {@link ChangeEvent}
	 * @return Result code
	 */
	public int acLoss(ChangeEvent e);
	/**
	 * Activated by over current detection.
	 * 
	 * @param e {@link ChangeEvent}
	 * @return Result code
	 */
	public int overCurrent(ChangeEvent e);
}
