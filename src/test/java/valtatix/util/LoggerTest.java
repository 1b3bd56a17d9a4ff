/*
 * Tests Logger's daily rotation in ./logs. A write after a day change zips and removes the
 * previous day's log and purges a month-old file. The written line is followed by a marker naming
 * the previous day. Files change asynchronously, so the test polls.
 */
package valtatix.util;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipFile;

import org.junit.Test;

public class LoggerTest
{
	private static final long DAY = 24L * 60 * 60 * 1000;

	/**
	 * Polls every 50 ms, at most 100 times (about 5 seconds), until the file's existence matches,
	 * then asserts it with the path as message.
	 */
	private static void await(File f, boolean exists) throws InterruptedException
	{
		for (int i = 0; i < 100 && f.exists() != exists; i++)
			Thread.sleep(50);
		assertEquals(f.getPath(), exists, f.exists());
	}

	@Test
	public void dailyFileZipsPreviousDayAndPurgesOldFiles() throws Exception
	{
		File dir = new File("./logs");
		boolean hadDir = dir.exists();
		SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");
		Date yesterday = new Date(System.currentTimeMillis() - DAY);
		File oldLog = new File(dir, "old.log");
		File yLog = new File(dir, fmt.format(yesterday) + ".log");
		File yZip = new File(dir, fmt.format(yesterday) + ".zip");
		File todayLog = new File(dir, fmt.format(new Date()) + ".log");
		boolean hadToday = todayLog.exists();
		try {
			dir.mkdir();
			Files.write(oldLog.toPath(), "old".getBytes());
			// Backdated 31 days so that it counts as old enough to purge.
			oldLog.setLastModified(System.currentTimeMillis() - 31 * DAY);
			// Makes yesterday the logger's current day, so the next writeln sees a day change.
			Logger.updateFile(yesterday);
			await(oldLog, false);
			Files.write(yLog.toPath(), "yesterday's line".getBytes());

			Logger.writeln("hello logger");
			await(yLog, false);
			await(yZip, true);
			try (ZipFile zip = new ZipFile(yZip)) {
				assertNotNull(zip.getEntry(yLog.getName()));
			}
			String text = new String(Files.readAllBytes(todayLog.toPath()));
			assertTrue(text.contains("[valtatix.util.LoggerTest]"));
			assertTrue(text.contains("hello logger\r\n\n ***** yesterday: " + fmt.format(yesterday)));
		} finally {
			oldLog.delete();
			yLog.delete();
			yZip.delete();
			// Today's log may have existed before the test, so it is removed only if the test
			// created it.
			if (!hadToday)
				todayLog.delete();
			if (!hadDir)
				dir.delete();
		}
	}
}
