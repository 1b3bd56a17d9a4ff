/*
 * Small file helpers: an MD5 hex digest of a file's bytes, a whole-string write that reports
 * failure as false, and a whole-file read into a string.
 */
package com.valdenix.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.log4j.Logger;

public class FileUtils
{
	private static final Logger logger = Logger.getLogger(FileUtils.class);

	public static String getMd5(File file) throws IOException {
		FileInputStream fis = new FileInputStream(file);
		String md5 = DigestUtils.md5Hex(fis);
		fis.close();
		return md5;
	}

	public static boolean saveToFile(String content, File file) {
		PrintWriter pw;
		try {
			// FileWriter truncates an existing file and uses the platform default charset.
			pw = new PrintWriter(new FileWriter(file));
			pw.print(content);
			pw.close();
			return true;
		} catch (Exception e) {
			logger.error("Failed to save file:" + file.getPath(), e);
			return false;
		}
	}

	public static String read(File f) throws IOException {
		// Decodes with the platform default charset.
		return org.apache.commons.io.FileUtils.readFileToString(f);
	}
}
