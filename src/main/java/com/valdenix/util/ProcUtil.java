/*
 * Starts OS commands and reboots the machine after an optional delay.
 */
package com.valdenix.util;

import java.io.IOException;

import org.apache.log4j.Logger;

public class ProcUtil
{
	private static final Logger logger = Logger.getLogger(ProcUtil.class);

	public static void exec(String cmd) throws IOException {
		logger.info("Executing cmd:" + cmd);
		// The command string is split on whitespace with no shell, and the process is not waited
		// for.
		Runtime.getRuntime().exec(cmd);
	}

	public static void reboot(long delay) throws IOException {
		if (delay > 0) {
			logger.info("Reboot in " + delay + " ms");
			try {
				Thread.sleep(delay);
			} catch (Exception e) {
			}
		}

		exec("reboot");
	}
}
