/*
 * Checks that PerpetualInteger and PerpetualLong create a missing backing file holding 0, and that
 * a value set through one instance is read by a new instance on the same file.
 */
package valtatix.util;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

public class PerpetualTest
{
	@Test
	public void valuesSurviveNewInstanceFromMissingFile() throws Exception
	{
		File fi = File.createTempFile("pint", ".txt");
		File fl = File.createTempFile("plong", ".txt");
		// createTempFile only supplies unique names; deleting them makes the constructors start
		// from a missing file.
		fi.delete();
		fl.delete();
		try {
			PerpetualInteger pi = new PerpetualInteger(fi);
			PerpetualLong pl = new PerpetualLong(fl);
			assertEquals(0, pi.getValue());
			assertEquals(0L, pl.getValue());
			assertTrue(fi.exists() && fl.exists());
			pi.setValue(42);
			// 5000000000 is beyond the int range, so it passes only if the full long is stored.
			pl.setValue(5000000000L);
			assertEquals(42, new PerpetualInteger(fi).getValue());
			assertEquals(5000000000L, new PerpetualLong(fl).getValue());
		} finally {
			fi.delete();
			fl.delete();
		}
	}
}
