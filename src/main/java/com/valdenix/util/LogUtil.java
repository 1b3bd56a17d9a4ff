/*
 * Log4j helpers: console setup for the root logger, timestamp strings, and info-level logging
 * through this class's logger.
 */
package com.valdenix.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

public class LogUtil
{
	private static final Logger logger = Logger.getLogger(LogUtil.class);

	public static final DateFormat DF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	public static final DateFormat TF = new SimpleDateFormat("HH:mm:ss SSS");

	public static void initLogger() {
		// Each call adds another console appender, so calling this twice prints every line twice.
		Logger.getRootLogger().setLevel(Level.ALL);
		Layout layout = new PatternLayout("%d [%t] %-5p %c %x - %m%n");
		Logger.getRootLogger().addAppender(new ConsoleAppender(layout));
	}

	public static void log(String text) {
		log(text, true);
	}

	/**
	 * SimpleDateFormat is not thread-safe, so these methods synchronize on the class around the
	 * shared formatters.
	 */
	public static synchronized String now() {
		return DF.format(new Date());
	}

	public static synchronized String timeWithMs() {
		return TF.format(new Date());
	}

	public static void log(String text, boolean appendTime) {
		logger.info(text);
	}
}
