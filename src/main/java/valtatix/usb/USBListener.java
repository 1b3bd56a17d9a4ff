/*
 * Callbacks for a mount directory appearing or disappearing under DeviceManager.
 */
package valtatix.usb;

import java.io.File;

public interface USBListener
{
	public void deviceInserted(File srcPath);
	public void deviceRemoved(File srcPath);
}
