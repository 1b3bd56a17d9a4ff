/*
 * Tests NetworkManager against this machine's real interfaces. It writes the dhcpcd and
 * wpa_supplicant files that NetworkManager reads and rewrites, then compares what it reports with
 * java.net.NetworkInterface. The tests share those files, so each one writes its own starting
 * dhcpcd.conf. Some put a fake ifconfig or iwconfig script first on PATH.
 */
package valtatix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.Inet4Address;
import java.net.InterfaceAddress;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs on this machine's ifconfig and iwconfig, over /etc/dhcpcd.conf and
 * /etc/wpa_supplicant/wpa_supplicant.conf laid out here; what was there before is put back after.
 */
public class NetworkManagerTest {
	private static final File DHCPCD = new File("/etc/dhcpcd.conf");
	private static final File WPA = new File("/etc/wpa_supplicant/wpa_supplicant.conf");
	/**
	 * The header every written wpa_supplicant.conf starts with; expected results keep it unchanged
	 * in front.
	 */
	private static final String WPA_HEAD = "ctrl_interface=DIR=/var/run/wpa_supplicant GROUP=netdev\nupdate_config=1\n\n";
	/**
	 * Contents before the tests, or null where the file was absent, so putBack deletes rather than
	 * restores.
	 */
	private static byte[] oldDhcpcd, oldWpa;
	/**
	 * True only if layOut created the wpa_supplicant folder, so putBack removes no folder it did
	 * not make.
	 */
	private static boolean madeWpaDir;

	@BeforeClass
	public static void layOut() throws Exception {
		// setIP/setSSID end in sudo calls to reload dhcpcd and restart wpa_supplicant: run only
		// where neither is installed or running, so those calls cannot touch this machine's network.
		Assume.assumeTrue(new ProcessBuilder("sh", "-c", "command -v wpa_supplicant || command -v dhcpcd || pidof wpa_supplicant dhcpcd").start().waitFor() != 0);
		oldDhcpcd = DHCPCD.exists() ? Files.readAllBytes(DHCPCD.toPath()) : null;
		oldWpa = WPA.exists() ? Files.readAllBytes(WPA.toPath()) : null;
		madeWpaDir = WPA.getParentFile().mkdirs();
	}

	@AfterClass
	public static void putBack() throws Exception {
		// Files go before the folder, because File.delete fails on a folder that is not empty.
		if (oldDhcpcd == null) DHCPCD.delete(); else Files.write(DHCPCD.toPath(), oldDhcpcd);
		if (oldWpa == null) WPA.delete(); else Files.write(WPA.toPath(), oldWpa);
		if (madeWpaDir) WPA.getParentFile().delete();
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()));
	}

	private static String write(File f, String s) throws Exception {
		Files.write(f.toPath(), s.getBytes());
		return s;
	}

	@Test
	public void readsIfconfigAndDhcpcdConf() throws Exception {
		// With no interface block, the first physical interface must be reported as using DHCP.
		write(DHCPCD, "hostname\n");
		NetworkInterface ni = NetworkManager.getPhysicalInterface()[0];
		java.net.NetworkInterface real = java.net.NetworkInterface.getByName(ni.getName());
		InterfaceAddress a = real.getInterfaceAddresses().stream().filter(x -> x.getAddress() instanceof Inet4Address).findFirst().get();
		// The reported address must equal the first IPv4 address Java sees on the same interface.
		assertEquals(a.getAddress().getHostAddress(), ni.getIPAddress());
		StringBuilder mac = new StringBuilder();
		// Builds lowercase colon-separated pairs; %02x prints a negative byte unsigned, so -1
		// gives ff.
		for (byte b : real.getHardwareAddress()) mac.append(mac.length() > 0 ? ":" : "").append(String.format("%02x", b));
		assertEquals(mac.toString(), ni.getMACAddress());
		assertEquals(true, ni.getDHCP());
		assertFalse(ni.isWireless()); // iwconfig: "no wireless extensions." on this machine

		write(DHCPCD, "hostname\ninterface " + ni.getName() + "\nstatic ip_address=10.1.2.3/20\nstatic routers=10.1.0.1\nslaac private\n");
		// The upper-cased name still finds the interface, so lookup ignores case.
		ni = NetworkManager.getInterface(ni.getName().toUpperCase());
		assertEquals("10.1.2.3 255.255.240.0 10.1.0.1 false", ni.getIPAddress() + " " + ni.getNetmask() + " " + ni.getGateway() + " " + ni.getDHCP());
		// getConfig maps the interface name to a JSON string, hence the second parse.
		JSONObject cfg = new JSONObject(new JSONObject(ni.getConfig()).getString(ni.getName()));
		assertEquals("10.1.2.3 255.255.240.0", cfg.getString("ip") + " " + cfg.getString("netmask"));
	}

	@Test
	public void setIPWritesDhcpcdConf() throws Exception {
		write(DHCPCD, "hostname\n");
		String name = NetworkManager.getPhysicalInterface()[0].getName();
		write(DHCPCD, "hostname\ninterface " + name + "\nstatic ip_address=10.1.2.3/20\nstatic routers=10.1.0.1\nslaac private\n");
		NetworkInterface ni = NetworkManager.getInterface(name);
		ni.setIP(false, "10.9.8.7", "255.255.255.0", "10.9.8.1");
		assertEquals("hostname\nslaac private\ninterface " + name + "\nstatic ip_address=10.9.8.7/24\nstatic domain_name_servers=8.8.8.8\nstatic routers=10.9.8.1\n", read(DHCPCD));
		ni = NetworkManager.getInterface(name);
		assertEquals("10.9.8.7 255.255.255.0 10.9.8.1", ni.getIPAddress() + " " + ni.getNetmask() + " " + ni.getGateway());
		ni.setIP(true, "10.9.8.7", "255.255.255.0", "10.9.8.1");
		// With DHCP on, the block is removed and nothing is appended, so the address arguments
		// leave no trace in the file.
		assertEquals("hostname\nslaac private\n", read(DHCPCD));
	}

	@Test
	public void setSSIDWritesWpaSupplicantConf() throws Exception {
		write(DHCPCD, "hostname\n");
		write(WPA, WPA_HEAD + "network={\n\tssid=\"Old\"\n\tpsk=\"old key\"\n}\n");
		NetworkInterface ni = NetworkManager.getPhysicalInterface()[0];
		ni.setSSID("Home Net", "pass word");
		// The existing block's ssid and psk are replaced in place, quoted and tab-indented; the
		// rewritten file ends without a final newline.
		assertEquals(WPA_HEAD + "network={\n\tssid=\"Home Net\"\n\tpsk=\"pass word\"\n}", read(WPA));
		// The SSID reads back without its quotes.
		assertEquals("Home Net", ni.getSSID());
		// A stock file without a network block keeps its lines and gets one appended.
		write(WPA, WPA_HEAD + "country=GB\n");
		ni.setSSID("Cafe", "k2");
		assertEquals(WPA_HEAD + "country=GB\nnetwork={\n\tssid=\"Cafe\"\n\tpsk=\"k2\"\n}", read(WPA));
	}

	@Test
	public void unquotedWpaLinesSetNothing() throws Exception {
		write(DHCPCD, "hostname\n");
		// scan_ssid=1 must not be taken as the SSID, and the bare hex psk gives no key: only
		// quoted values count.
		write(WPA, WPA_HEAD + "network={\n\tscan_ssid=1\n\tssid=\"Home Net\"\n\tpsk=0123456789abcdef\n}\n");
		// iwconfig as on a Pi with Wi-Fi, every interface wireless, first on PATH for this test.
		File iwconfig = new File(System.getenv("PATH").split(":")[0], "iwconfig");
		// Skipped if that PATH entry already has an iwconfig, so no existing file is overwritten
		// or deleted; mkdirs covers an entry that does not exist yet.
		Assume.assumeFalse(iwconfig.exists());
		iwconfig.getParentFile().mkdirs();
		// Prints an ESSID line for every entry in /sys/class/net, so whichever interface comes
		// first is wireless.
		write(iwconfig, "#!/bin/sh\nfor i in $(ls /sys/class/net); do echo \"$i  IEEE 802.11  ESSID:off/any\"; done\n");
		iwconfig.setExecutable(true);
		try {
			NetworkInterface ni = NetworkManager.getPhysicalInterface()[0];
			assertEquals("true Home Net null", ni.isWireless() + " " + ni.getSSID() + " " + ni.getKey());
		} finally {
			iwconfig.delete();
		}
	}

	// A host whose network is not set up through dhcpcd has no dhcpcd.conf: DHCP is assumed.
	@Test
	public void noDhcpcdConf() throws Exception {
		DHCPCD.delete();
		assertEquals(true, NetworkManager.getPhysicalInterface()[0].getDHCP());
	}

	/**
	 * About 100 KB of output is more than a pipe buffer holds, so a reader that waited for the
	 * process to exit before draining its output would block; the timeout turns such a hang into a
	 * failure.
	 */
	@Test(timeout = 20000)
	public void ifconfigOutputLargerThanAPipe() throws Exception {
		write(DHCPCD, "hostname\n");
		// One interface with 2000 counter lines (about 100 KB), first on PATH for this test.
		File ifconfig = new File(System.getenv("PATH").split(":")[0], "ifconfig");
		Assume.assumeFalse(ifconfig.exists());
		ifconfig.getParentFile().mkdirs();
		// Only the first three lines carry data; the 2000 counter lines are padding.
		write(ifconfig, "#!/bin/sh\necho 'eth9: flags=4163<UP,BROADCAST,RUNNING,MULTICAST>  mtu 1500'\n"
				+ "echo '        inet 10.7.7.7  netmask 255.255.255.0  broadcast 10.7.7.255'\n"
				+ "echo '        ether 02:00:00:00:00:09  txqueuelen 1000  (Ethernet)'\n"
				+ "for i in $(seq 2000); do echo '        RX errors 0  dropped 0  overruns 0  frame 0'; done\n");
		ifconfig.setExecutable(true);
		try {
			// eth9 exists only in the fake output, so the lookup must come from parsing ifconfig.
			NetworkInterface ni = NetworkManager.getInterface("eth9");
			assertEquals("10.7.7.7 02:00:00:00:00:09", ni.getIPAddress() + " " + ni.getMACAddress());
		} finally {
			ifconfig.delete();
		}
	}

	@Test
	public void lineBreaksAreRefused() throws Exception {
		// Kept so that both files can be compared with their starting text after the refused
		// calls.
		String dhcpcd = write(DHCPCD, "hostname\n"), wpa = write(WPA, WPA_HEAD + "network={\n}\n");
		NetworkInterface ni = NetworkManager.getPhysicalInterface()[0];
		try {
			// A newline in a value would add a dhcpcd line of its own, so setIP must throw before
			// it writes anything.
			ni.setIP(false, "10.0.0.1\nstatic routers=10.6.6.6", "255.0.0.0", "10.0.0.254");
			fail();
		} catch (IllegalArgumentException e) { }
		try {
			// This SSID closes the network block and opens another, so setSSID must refuse it the
			// same way.
			ni.setSSID("Net\"\n}\nnetwork={", "key");
			fail();
		} catch (IllegalArgumentException e) { }
		// Both files match their starting text exactly and DHCP is still reported, so neither call
		// wrote part of its change.
		assertEquals(dhcpcd + wpa, read(DHCPCD) + read(WPA));
		assertEquals(true, ni.getDHCP());
	}
}
