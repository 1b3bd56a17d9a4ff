package valtatix.util;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;
import java.util.StringTokenizer;

import org.json.JSONObject;

import valtatix.configuration.Configurable;

/**
 * A class which features methods to operate a network interface.
 */
public class NetworkInterface implements Configurable {
	/**
	 * Name of the interface.
	 */
	private String name;
	/**
	 * IP address.
	 */
	private String ip;
	/**
	 * Netmask of the interface.
	 */
	private String netmask;
	/**
	 * Gateway address.
	 */
	private String gateway;
	/**
	 * MAC address.
	 */
	private String mac;
	/**
	 * SSID of the wireless connection.
	 */
	private String SSID;
	/**
	 * Key of the wireless connection.
	 */
	private String key;
	/**
	 * Whether DHCP is enabled.
	 */
	private boolean isDynamic;
	/**
	 * Whether the interface is physical.
	 */
	private boolean isPhysical;
	/**
	 * Whether the interface is wireless.
	 */
	private boolean isWireless;
	
	/**
	 * Constructor.
	 * @param config The &quot;ifconfig&quot; of the interface
	 */
	protected NetworkInterface(String config) {
		// Only an ifconfig block that mentions "(Ethernet)" counts as physical.
		this.isPhysical = config.indexOf("(Ethernet)") != -1;
		// The block must begin with "name:"; the name is everything before the first colon.
		this.name = config.substring(0, config.indexOf(":"));
		try {
			// Reads iwconfig's whole output, then waits for it to finish; one line per token.
			Process proc = Runtime.getRuntime().exec("iwconfig");
			InputStream is = proc.getInputStream();
			byte[] b = is.readAllBytes();
			is.close();
			proc.waitFor();
			StringTokenizer st = new StringTokenizer(new String(b), "\n");
			this.isWireless = false;
			while(st.hasMoreTokens()) {
				String token = st.nextToken();
				// Prefix match: the line must begin with this name and lack "no wireless
				// extensions." to mark the interface wireless.
				if(token.indexOf(this.name) == 0) {
					if(token.indexOf("no wireless extensions.") == -1) {
						this.isWireless = true;
						break;
					}
				}
			}
			if(this.isWireless) {
				// From the first line starting with "network" onward, every line holding "ssid" or
				// "psk" and a quoted value overwrites SSID or key with the text between its first
				// two double quotes, so the last block in the file wins.
				FileInputStream fis = new FileInputStream(new File("/etc/wpa_supplicant/wpa_supplicant.conf"));
				b = new byte[fis.available()];
				fis.read(b);
				fis.close();
				st = new StringTokenizer(new String(b), "\n");
				while(st.hasMoreTokens()) {
					String token = st.nextToken();
					if(token.indexOf("network") == 0) {
						while(st.hasMoreTokens()) {
							token = st.nextToken();
							// i points just past the first double quote, j at the second.
							int i = token.indexOf("\"");
							i++;
							int j = token.indexOf("\"", i);
							if(j == -1) {
								continue;
							}
							if(token.indexOf("ssid") != -1) {
								this.SSID = token.substring(i, j);
							} else if(token.indexOf("psk") != -1) {
								this.key = token.substring(i, j);
							}
						}
					}
				}
			}
		} catch (IOException e) {
			// On failure isWireless, SSID and key keep whatever was set so far, and address
			// parsing still runs.
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		int inetPos = config.indexOf("inet ");
		int netmaskPos = config.indexOf("netmask ");
		int broadcastPos = config.indexOf("broadcast ");
		if(inetPos >= 0 && netmaskPos >= 0 && broadcastPos >= 0) {
			this.ip = config.substring(inetPos + 5, netmaskPos - 2);
			this.netmask = config.substring(netmaskPos + 8, broadcastPos - 2);
		} else {
			// If any of the three keywords is missing, both fall back to 0.0.0.0.
			this.ip = "0.0.0.0";
			this.netmask = "0.0.0.0";
		}
		// A gateway is only known from a "static routers" line in dhcpcd.conf.
		this.gateway = "0.0.0.0";
		int etherPos = config.indexOf("ether ");
		// mac stays null when the block has no "ether " entry.
		if(etherPos >= 0) { // Ethernet
			etherPos += 6;
			this.mac = config.substring(etherPos, config.indexOf(" ", etherPos));
		}
		// DHCP is assumed unless a dhcpcd.conf line starts with "interface <name>". The
		// consecutive "static" lines after it are read, stopping at the first line that does not
		// start with "static".
		this.isDynamic = true;
		// A dhcpcd.conf that is absent or unreadable counts as empty.
		String conf = NetworkManager.getDhcpcdConf();
		StringTokenizer st = new StringTokenizer(conf == null ? "" : conf, "\n");
		while(st.hasMoreTokens()) {
			String token = st.nextToken();
			if(token.indexOf("interface " + this.name) == 0) {
				this.isDynamic = false;
				while(st.hasMoreTokens()) {
					token = st.nextToken();
					if(token.indexOf("static") == 0) {
						if(token.indexOf("static ip_address") == 0) {
							this.ip = token.substring(token.indexOf("=") + 1, token.indexOf("/"));
							// The prefix length becomes a dotted mask, 8 bits per octet from the
							// left, e.g. /20 gives 255.255.240.0.
							int p = Integer.parseInt(token.substring(token.indexOf("/") + 1, token.length()));
							StringBuffer nm = new StringBuffer();
							int m;
							for(int i = 0; i < 4; i++) {
								m = 0;
								for(int j = 0; j < 8; j++) {
									m <<= 1;
									m += p-- > 0 ? 1 : 0;
								}
								nm.append(Integer.toString(m));
								if(i + 1 < 4) {
									nm.append(".");
								}
							}
							this.netmask = nm.toString();
						} else if(token.indexOf("static routers") == 0) {
							// The value after "=" is taken verbatim.
							this.gateway = token.substring(token.indexOf("=") + 1, token.length());
						}
					} else {
						break;
					}
				}
			}
		}
	}
	/**
	 * Get the gateway address.
	 * @return Gateway address
	 */
	public String getGateway() { return gateway; }
	/**
	 * Get the IP address.
	 * @return IP address
	 */
	public String getIPAddress() { return ip; }
	/**
	 * Get the MAC address.
	 * @return MAC address
	 */
	public String getMACAddress() { return mac; }
	/**
	 * Get the name of interface.
	 * @return Interface name
	 */
	public String getName() { return name; }
	/**
	 * Get netmask of the interface.
	 * @return Netmask
	 */
	public String getNetmask() { return netmask; }
	/**
	 * Whether DHCP is enabled of the interface.
	 * @return Whether DHCP enabled
	 */
	public boolean getDHCP() { return isDynamic; }
	/**
	 * Whether the interface is physical.
	 * @return Whether physical
	 */
	public boolean isPhysical() { return isPhysical; }
	/**
	 * Whether the interface is wireless.
	 * @return Whether wireless
	 */
	public boolean isWireless() { return isWireless; }

	/**
	 * Parse a string as net mask.
	 * 
	 * @param s Dotted netmask
	 * @return Number of leading one bits
	 */
	private int parseNetmask(String s) {
		StringTokenizer st = new StringTokenizer(s, ".");
		int v = 0;
		for(int i = 0; i < 4; i++) {
			int m = Integer.parseInt(st.nextToken());
			for(int j = 0; j < 8; j++) {
				if(m > 127) {
					v++;
					m <<= 1;
					m %= 256;
				} else {
					return v;
				}
			}
		}
		return v;
	}
	
	/**
	 * Set whether DHCP enabled.
	 * @param dhcp Whether DHCP enabled
	 */
	public void setDHCP(boolean dhcp) { this.isDynamic = dhcp; }
	
	/**
	 * Set the IP information of the interface. Files will be changed.
	 * @param isDynamic Whether DHCP is enabled
	 * @param ip IP address
	 * @param netmask Netmask
	 * @param gateway Gateway address
	 */
	public void setIP(boolean isDynamic, String ip, String netmask, String gateway) {
		// When nothing changes, dhcpcd.conf is not rewritten and dhcpcd is not reloaded.
		if(this.isDynamic == isDynamic && this.ip.equals(ip) && this.netmask.equals(netmask) && this.gateway.equals(gateway)) {
			return;
		}
		// Runs before any field is assigned, so a rejected call leaves the object unchanged.
		if(!isSingleLine(ip) || !isSingleLine(netmask) || !isSingleLine(gateway)) {
			throw new IllegalArgumentException("Address values must not contain control characters");
		}
		this.isDynamic = isDynamic;
		this.ip = ip;
		this.netmask = netmask;
		this.gateway = gateway;
		try {
			// Drops the "interface <name>" line and the static lines after it, keeps the first
			// non-static line that follows, and copies every other line. A new block is appended
			// at the end only for static addressing.
			StringTokenizer st = new StringTokenizer(NetworkManager.getDhcpcdConf(), "\n");
			StringBuffer sb = new StringBuffer();
			while(st.hasMoreTokens()) {
				String token;
				if((token = st.nextToken()).indexOf("interface " + this.name) == 0) {
					while(st.hasMoreTokens()) {
						token = st.nextToken();
						if(token.indexOf("static") == 0) {
							continue;
						} else {
							sb.append(token + "\n");
							break;
						}
					}
				} else {
					sb.append(token + "\n");
				}
			}
			if(!isDynamic) {
				sb.append("interface " + this.name + "\n");
				sb.append("static ip_address=" + this.ip + "/" + this.parseNetmask(this.netmask) + "\n");
				sb.append("static domain_name_servers=8.8.8.8\n"); // NOTE: fixed DNS
				sb.append("static routers=" + this.gateway + "\n");
			}
			FileOutputStream fos = new FileOutputStream(new File("/etc/dhcpcd.conf"));
			fos.write(sb.toString().getBytes());
			fos.close();
			// The fields are already updated, even if the write or the reload fails.
			Process p = Runtime.getRuntime().exec("sudo service dhcpcd reload");
			p.waitFor();
		} catch (IOException | InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Get the SSID of this wireless interface.
	 * @return SSID
	 */
	public String getSSID() { return SSID; }
	/**
	 * Set the SSID of this wireless interface. Files will be changed.
	 * Existing network blocks in the file are replaced.
	 * @param SSID SSID
	 * @param password Pre-shared key
	 */
	public void setSSID(String SSID, String password) {
		// The file is left alone and wpa_supplicant is not restarted when both values are
		// unchanged.
		if(Objects.equals(this.SSID, SSID) && Objects.equals(this.key, password)) {
			return;
		}
		if(!isSingleLine(SSID) || !isSingleLine(password)) {
			throw new IllegalArgumentException("SSID and pre-shared key must not contain control characters");
		}
		File conf = new File("/etc/wpa_supplicant/wpa_supplicant.conf");
		this.SSID = SSID;
		this.key = password;
		try {
			FileInputStream fis = new FileInputStream(conf);
			byte[] b = new byte[fis.available()];
			fis.read(b);
			fis.close();
			StringBuffer sb = new StringBuffer(new String(b));
			// Everything from the first "network={" to the end of the file is replaced by one
			// block; a file without that marker keeps all its lines and gets the block appended.
			if(sb.indexOf("network={") != -1) {
				sb.delete(sb.indexOf("network={"), sb.length());
			}
			sb.append("network={\n");
			sb.append("\tssid=\"" + SSID + "\"\n");
			sb.append("\tpsk=\"" + password + "\"\n");
			sb.append("}");
			FileOutputStream fos = new FileOutputStream(conf);
			fos.write(sb.toString().getBytes());
			fos.close();
			// Kills the running wpa_supplicant processes, waits one second, then restarts it in
			// the background (-B) on this interface, trying nl80211 and then wext.
			Process p = Runtime.getRuntime().exec("pidof wpa_supplicant");
			p.waitFor();
			InputStream is = p.getInputStream();
			b = new byte[is.available()];
			is.read(b);
			is.close();
			p = Runtime.getRuntime().exec("sudo kill " + new String(b));
			p.waitFor();
			Thread.sleep(1000);
			p = Runtime.getRuntime().exec("sudo wpa_supplicant -B -c/etc/wpa_supplicant/wpa_supplicant.conf -i" + this.name + " -Dnl80211,wext");
			p.waitFor();
		} catch (IOException | InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Whether a value can be written as a single configuration line.
	 * @param s Value
	 * @return Whether the value contains no control characters
	 */
	private static boolean isSingleLine(String s) {
		// null is accepted.
		if(s == null) {
			return true;
		}
		for(int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Rejects codes below 0x20 (including newline, carriage return and tab) and DEL, so a
			// value cannot begin a new line in a config file.
			if(c < 0x20 || c == 0x7f) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Get the pre-shared key of this wireless interface.
	 * @return Pre-shared key
	 */
	public String getKey() { return key; }
	/**
	 * Set the pre-shared key of this wireless interface.
	 * @param key Pre-shared key
	 */
	public void setKey(String key) { this.key = key; }
	@Override
	public String getConfig() {
		JSONObject config = new JSONObject();
		// A single key, the interface name, maps to the Gson output as a string, i.e. nested JSON
		// text rather than an object.
		config.put(this.getName(), new Gson().toJson(this));
		return config.toString();
	}
	@Override
	public void setConfig(String s) {
		// Only logs; the interface settings are not changed.
		System.out.println(this.getClass().getSimpleName() + " Set : " + s);
	}
}
