/*
 * Tests DeviceManager on a real Linux filesystem. Folders created and removed under /media/pi must
 * raise USB inserted and removed events. deviceLookup must map a mount folder to the whole-disk
 * device behind the partition mounted there. The tests need rights to create /media/pi and to run
 * mount and umount, and they undo the folders and mounts they made.
 */
package valtatix.usb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class DeviceManagerTest
{
	private static int sh(String cmd) throws Exception
	{
		// Runs the command through sh -c with the test's own output streams and returns its exit
		// status, so failing commands show in the test log.
		return new ProcessBuilder("sh", "-c", cmd).inheritIO().start().waitFor();
	}

	// A stick as the automounter gives it: a folder under /media/pi with a partition mounted on
	// it (here a 1 MB tmpfs whose source is named /dev/sdz1). /media/pi is removed after if it
	// was absent before.
	@Test
	public void stickInsertedLookedUpAndRemoved() throws Exception
	{
		File media = new File("/media/pi"), stick = new File(media, "STICK7");
		// mkdirs is true only when it created the folder, which decides whether finally removes
		// /media/pi.
		boolean made = media.mkdirs();
		BlockingQueue<String> events = new LinkedBlockingQueue<String>();
		// A listener that drops itself in its callback: the others still hear this and later events.
		DeviceManager.addUSBListener(new USBListener()
		{
			public void deviceInserted(File f) { DeviceManager.removeUSBListener(this); }
			public void deviceRemoved(File f) { }
		});
		DeviceManager.addUSBListener(new USBListener()
		{
			public void deviceInserted(File f) { if (f.equals(stick)) events.add("in " + f); }
			public void deviceRemoved(File f) { if (f.equals(stick)) events.add("out " + f); }
		});
		try
		{
			assertTrue(stick.mkdir());
			// poll waits up to 5 seconds for the watcher; a timeout gives null and fails the
			// assert.
			assertEquals("in " + stick, events.poll(5, TimeUnit.SECONDS));
			assertEquals(0, sh("mount -t tmpfs -o size=1m /dev/sdz1 " + stick));
			// The tmpfs source /dev/sdz1 is reported as /dev/sdz, with the partition number
			// dropped.
			assertEquals("/dev/sdz", DeviceManager.deviceLookup(stick.getPath()));
			assertEquals(0, sh("umount " + stick));
			assertTrue(stick.delete());
			assertEquals("out " + stick, events.poll(5, TimeUnit.SECONDS));
		}
		finally
		{
			// After a failed assert the folder may still be mounted or not; umount errors are
			// silenced so that rmdir still runs.
			if (stick.exists())
				sh("umount " + stick + " 2>/dev/null; rmdir " + stick);
			if (made)
				media.delete();
		}
	}

	// Two sticks of one label: the automounter names the second STICK_A's prefix, STICK.
	@Test
	public void lookupTakesTheExactMountPath() throws Exception
	{
		File media = new File("/media/pi"), a = new File(media, "STICK_A"), b = new File(media, "STICK");
		boolean made = media.mkdirs();
		try
		{
			assertTrue(a.mkdir() && b.mkdir());
			assertEquals(0, sh("mount -t tmpfs -o size=1m /dev/sdy1 " + a + " && mount -t tmpfs -o size=1m /dev/sdz1 " + b));
			// STICK is a prefix of STICK_A, which holds /dev/sdy1; getting /dev/sdz proves the
			// lookup matches the whole mount path.
			assertEquals("/dev/sdz", DeviceManager.deviceLookup(b.getPath()));
		}
		finally
		{
			sh("umount " + a + " " + b + " 2>/dev/null; rmdir " + a + " " + b);
			if (made)
				media.delete();
		}
	}
}
