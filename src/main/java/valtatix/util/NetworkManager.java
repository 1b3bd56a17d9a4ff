package valtatix.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A class which features static methods to operate network settings.
 */
public class NetworkManager {
	private static NetworkInterface[] ifaces;
	
	/**
	 * A block starts at a line whose first character is printable ASCII other than space (33 to
	 * 126) and takes in the indented lines after it. Each block becomes one NetworkInterface, in
	 * output order.
	 */
	private static void refresh() {
		try {
			// Rebuild the list from the current output; a failed run leaves no list.
			ifaces = null;
			Process proc = Runtime.getRuntime().exec("ifconfig");
			InputStream is = proc.getInputStream();
			// The whole output is read before the wait, so ifconfig never blocks on a full pipe.
			byte[] b = is.readAllBytes();
			proc.waitFor();
			StringBuffer sb = new StringBuffer(new String(b));
			// Stops when no newline remains, so trailing text without a newline outside a block is
			// ignored.
			while(true) {
				int l = sb.indexOf("\n");
				if(l == -1) {
					break;
				}
				if(sb.charAt(0) >= 33 && sb.charAt(0) <= 126) {
					StringBuffer si = new StringBuffer();
					do {
						l = sb.indexOf("\n");
						// A last indented line without a newline is taken whole.
						if(l == -1) {
							l = sb.length() - 1;
						}
						si.append(sb.substring(0, l + 1));
						sb.delete(0, l + 1);
					} while(sb.length() > 0 && (sb.charAt(0) < 33 || sb.charAt(0) > 126));
					// The array grows by one element for each interface found.
					NetworkInterface[] ni = new NetworkInterface[ifaces == null ? 1 : ifaces.length + 1];
					for(int i = 0; i < ni.length - 1; i++) {
						ni[i] = ifaces[i];
					}
					ni[ni.length - 1] = new NetworkInterface(si.toString());
					ifaces = ni;
				} else {
					sb.delete(0, l + 1);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Get the physical network interfaces.
	 * @return Network interfaces
	 */
	public static NetworkInterface[] getPhysicalInterface() {
		// Runs ifconfig again on every call. Returns null, not an empty array, when no interface
		// was parsed.
		refresh();
		NetworkInterface[] pi = null;
		if(ifaces == null) {
			return null;
		}
		int c = 0;
		for(int i = 0; i < ifaces.length; i++) {
			if(ifaces[i].isPhysical()) {
				c++;
			}
		}
		pi = new NetworkInterface[c];
		c = 0;
		for(int i = 0; i < ifaces.length; i++) {
			if(ifaces[i].isPhysical()) {
				pi[c++] = ifaces[i];
			}
		}
		return pi;
	}
	
	/**
	 * Get a network interface by name.
	 * @param name Name of interface
	 * @return Network interface
	 */
	public static NetworkInterface getInterface(String name) {
		refresh();
		if(ifaces == null) {
			return null;
		}
		for(int i=0; i<ifaces.length; i++) {
			// Names are compared case-insensitively; the first match wins.
			if(ifaces[i].getName().toLowerCase().equals(name.toLowerCase())) {
				return ifaces[i];
			}
		}
		return null;
	}
	
	/**
	 * Get the string of file /etc/dhcpcd.conf.
	 * @return Content of the file
	 */
	public static String getDhcpcdConf() {
		// Returns null if the file cannot be read.
		String conf = null;
		try {
			FileInputStream fis = new FileInputStream(new File("/etc/dhcpcd.conf"));
			byte[] b = new byte[fis.available()];
			fis.read(b);
			fis.close();
			conf = new String(b);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return conf;
	}
}
