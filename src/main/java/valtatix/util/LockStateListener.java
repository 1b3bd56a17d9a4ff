package valtatix.util;

import java.util.EventListener;

import javax.swing.event.ChangeEvent;

/*
 * An interface define how do locks notify it listener which having done locking or unlocking operation
 */
public interface LockStateListener extends EventListener
{
	/**
	 * One callback for each outcome of a lock or unlock attempt.
	 */
	public void locked(ChangeEvent e);
	public void unlocked(ChangeEvent e);
	public void lockFailed(ChangeEvent e);
	public void unlockFailed(ChangeEvent e);
}
