/*
 * Checks that ProcUtil.exec runs a shell command and that NetUtil reaches localhost within a
 * timeout.
 */
package com.valdenix.util;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

public class ProcNetUtilTest
{
	@Test
	public void execRunsCommand() throws Exception
	{
		File f = File.createTempFile("proc", ".txt");
		f.delete();
		try {
			ProcUtil.exec("touch " + f.getPath());
			// Polls up to 100 times at 50 ms, about five seconds in all, in case the command
			// finishes after exec returns.
			for (int i = 0; i < 100 && !f.exists(); i++)
				Thread.sleep(50);
			assertTrue(f.exists());
		} finally {
			f.delete();
		}
	}

	@Test
	public void localhostIsReachable() throws Exception
	{
		assertTrue(NetUtil.isReachable("localhost", 2000));
	}
}
