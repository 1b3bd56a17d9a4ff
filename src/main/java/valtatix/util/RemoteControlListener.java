package valtatix.util;

import java.util.EventListener;

/**
 * The listener interface for details about remote control.
 */
public interface RemoteControlListener extends EventListener {
	/**
	 * Activated when remote control starts.
	 * @param e RemoteControlEvent
	 */
	public void start(RemoteControlEvent e);
	/**
	 * Activated when remote control stops.
	 * @param e RemoteControlEvent
	 */
	public void stop(RemoteControlEvent e);
}
