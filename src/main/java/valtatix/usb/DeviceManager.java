/*
 * Watches the /media/pi mount directory for removable drives and notifies USBListeners when a
 * subdirectory appears or disappears. Static initialisation seeds the shared list with the
 * subdirectories already present on Linux and starts a thread that polls every probeInterval
 * milliseconds, so first use of the class starts monitoring. Each poll first fires removal events
 * for listed entries no longer in the directory, then insertion events for new subdirectories,
 * updating the list as it goes. Shell-command helpers map a mount path to its disk device through
 * df and a device to its serial number through lsblk.
 */
package valtatix.usb;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

public class DeviceManager
{
	private static int probeInterval = 500;
	private static List<File> list;
	private static File monitorPath = new File("/media/pi");
	// Events iterate over a snapshot, so listeners may be added or removed at any time, even
	// from a callback.
	private static List<USBListener> listeners = new CopyOnWriteArrayList<USBListener>();

	static
	{
		// A Vector, so the polling thread's changes and list() readers go through synchronized
		// calls; list() hands out this same object.
		list = new Vector<File>();
		
		// Matches exact os.name values. On the Windows 7 branch the wmic output is only printed
		// and the list stays empty.
		switch(System.getProperty("os.name"))
		{
			case "Windows 7":
				try
				{
					String[] cmd = { "wmic", "diskdrive", "where", "MediaType=\"Removable Media\"", "get", "DeviceID" };
			        Process proc = Runtime.getRuntime().exec(cmd);
			        proc.waitFor();
			        InputStream is = proc.getInputStream();

			        // Calling available() after waitFor takes only what the process has already
			        // written to the pipe.
			        byte[] b = new byte[is.available()];
			        is.read(b);
			        System.out.println(new String(b));
				}
				catch(IOException | InterruptedException e)
				{
				}
				
				
				System.out.println("Supported os name - " + System.getProperty("os.name"));
				break;
			case "Linux":
				if (monitorPath.exists())
				{
					String[] content = monitorPath.list();
					for (int i = 0; i < content.length; i++)
					{
						File f = new File(monitorPath.getAbsolutePath() + "/" + content[i]);
						if (f.isDirectory())
							list.add(f);
					}
				}
				break;
			default:
				System.out.println("Unsupported os name - " + System.getProperty("os.name"));
				break;
		}
		
		// Poll the mount directory for inserted and removed devices
		Thread thread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				while (true)
				{
					try
					{
						Thread.sleep(probeInterval);
					}
					catch (InterruptedException e)
					{
					}
					if (monitorPath.exists())
					{
						String[] content = monitorPath.list();
						// Entries are matched by name only. The removal event fires before the
						// entry leaves the list, so listeners still find it there during the
						// callback.
						for (int i = 0; i < list.size(); i++)
						{
							boolean isFound = false;
							for (int j = 0; j < content.length; j++)
							{
								if (list.get(i).getName().equals(content[j]))
								{
									isFound = true;
									break;
								}
							}
							if (isFound == false)
							{
								fireRemoveUSBEvent(list.get(i));
								list.remove(i);
							}
						}
						for (int i = 0; i < content.length; i++)
						{
							File f = new File(monitorPath.getAbsolutePath() + "/" + content[i]);
							// File.equals compares paths, which match because both are built as
							// monitorPath plus "/" plus the name.
							if (f.isDirectory() && list.contains(f) == false)
							{
								list.add(f);
								fireNewUSBEvent(f);
							}
						}
					}
				}
			}
		});
		thread.start();
	}

	public static void addUSBListener(USBListener l)
	{
		listeners.add(l);
	}

	public static void removeUSBListener(USBListener l)
	{
		listeners.remove(l);
	}

	protected static void fireRemoveUSBEvent(File f)
	{
		for (USBListener l : listeners)
			l.deviceRemoved(f);
	}

	protected static void fireNewUSBEvent(File f)
	{
		for (USBListener l : listeners)
			l.deviceInserted(f);
	}

	// Wraps a value in single quotes so the shell treats it as one literal argument
	private static String shellQuote(String s)
	{
		// For example a'b becomes 'a'\''b': the quote closes, an escaped quote is added and the
		// quote reopens.
		return "'" + String.valueOf(s).replace("'", "'\\''") + "'";
	}

	private static String dfMessage(String key)
	{
		try
		{
			// df is asked for the mount path itself; the first field of its last line is the
			// device.
			String[] cmd = { "/bin/sh", "-c", "df " + shellQuote(key) + " | tail -n 1" };
			Process proc = Runtime.getRuntime().exec(cmd);
			proc.waitFor();
			InputStream is = proc.getInputStream();
	
			byte[] b = new byte[is.available()];
			is.read(b);
			return new String(b);
		}
		catch(IOException | InterruptedException e)
		{
			return null;
		}
	}
	
	public static String deviceLookup(String mountPath)
	{
		switch(System.getProperty("os.name"))
		{
			case "Windows 7":
				return "windows";
			case "Linux":
				// Takes the device field, for example /dev/sda1, and strips every trailing digit
				// to give /dev/sda.
				// null when df knows no device for the path or cannot run.
				String df = dfMessage(mountPath);
				if (df == null || df.trim().isEmpty())
					return null;
				StringTokenizer st = new StringTokenizer(df, " ");
				byte[] b = st.nextToken().getBytes();
				// Strip the partition number to get the device name
				while (b[b.length - 1] >= '0' && b[b.length - 1] <= '9')
				{
					byte[] temp = new byte[b.length - 1];
					for (int i = 0; i < temp.length; i++)
						temp[i] = b[i];
					b = temp;
				}
				return new String(b);
			default:
				break;
		}	
		return null;
	}
	
	public static List<File> list()
	{
		return list;
	}
	
	public static String[] mountPathLookup(String device)
	{
		String[] paths = null;

		switch(System.getProperty("os.name"))
		{
			case "Windows 7":
				break;
			case "Linux":
				break;
			default:
				break;
		}
		
		return paths;
	}
	
	public static String serialLookup(String device)
	{
		String serial = "";
		try
		{
			// The -n flag drops the header, so the result is the serial text as lsblk prints it,
			// trailing newline included, or "" when the command fails.
			String[] cmd = { "/bin/sh", "-c", "lsblk -n -o SERIAL " + shellQuote(device)};
			Process proc = Runtime.getRuntime().exec(cmd);
			proc.waitFor();
			InputStream is = proc.getInputStream();
	
			byte[] b = new byte[is.available()];
			is.read(b);
			serial = new String(b);
		}
		catch(IOException | InterruptedException e)
		{}
		
		return serial;
	}
	
}
