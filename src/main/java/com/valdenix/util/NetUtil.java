/*
 * Checks whether a host answers by trying each of its resolved addresses in turn, printing each
 * one first; main runs the check against a fixed public host with a 2000 ms timeout.
 */
package com.valdenix.util;

import java.io.IOException;
import java.net.InetAddress;

public class NetUtil
{
	public static void main(String[] args) throws IOException {
		boolean rc = isReachable();
		System.out.println("isReachable:" + rc);
	}

	public static boolean isReachable() throws IOException {
		return isReachable("www.google.com", 2000);
	}

	public static boolean isReachable(String host, int timeout) throws IOException {
		InetAddress[] addresses = InetAddress.getAllByName(host);
		for (InetAddress address : addresses) {
			System.out.println(address.getHostAddress());
			if (address.isReachable(timeout)) {
				return true;
			}
		}
		return false;
	}
}
