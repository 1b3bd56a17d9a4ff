/*
 * Covers saving, reading and MD5 hashing in FileUtils on a temporary file, and LogUtil's console
 * logging, captured through System.out with the root logger put back afterwards.
 */
package com.valdenix.util;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.apache.log4j.Appender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.Test;

public class FileUtilsTest
{
	@Test
	public void savesReadsAndHashes() throws Exception
	{
		File f = File.createTempFile("fileutils", ".txt");
		try {
			assertTrue(FileUtils.saveToFile("abc", f));
			assertEquals("abc", FileUtils.read(f));
			// This is the hex MD5 digest of the three bytes "abc".
			assertEquals("900150983cd24fb0d6963f7d28e17f72", FileUtils.getMd5(f));
		} finally {
			f.delete();
		}
	}

	@Test
	public void logUtilLogsToConsole()
	{
		Logger root = Logger.getRootLogger();
		Level level = root.getLevel();
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			LogUtil.initLogger();
			LogUtil.log("hello log");
		} finally {
			System.setOut(old);
			Appender added = null;
			// After the loop, added holds the last appender of the root logger; removing it keeps
			// later logging out of the captured stream.
			for (Object a : java.util.Collections.list(root.getAllAppenders()))
				added = (Appender) a;
			root.removeAppender(added);
			root.setLevel(level);
		}
		// The assertion runs after System.out is restored, so a failure message prints normally.
		assertTrue(out.toString().contains("INFO  com.valdenix.util.LogUtil  - hello log"));
		assertTrue(LogUtil.now().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
	}
}
