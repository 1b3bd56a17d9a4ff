/*
 * Prints the current date and time to standard output.
 */
package com.valdenix.sms.ufosend;

import java.util.Date;

public class Test {
	public static void main(String[] args) {
		System.out.println(new Date());
	}
}
