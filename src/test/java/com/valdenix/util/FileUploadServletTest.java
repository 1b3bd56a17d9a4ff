/*
 * Starts the example web app in Jetty on a free port and posts hand-built request bodies to
 * /upload, then checks the status and body of each reply and whether a file appears under
 * /opt/test.
 */
package com.valdenix.util;

import static org.junit.Assert.assertEquals;

import example.JettyMain;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.jetty.server.Server;
import org.junit.Test;

/**
 * FileUploadServlet served by Jetty from the example web app; files land in /opt/test.
 */
public class FileUploadServletTest
{
	/**
	 * Returns the status code and, for codes below 400, the response body, joined by a colon; an
	 * empty success reads "200:". Error bodies are not read, because getInputStream throws for
	 * them.
	 */
	static String post(int port, String type, String body) throws Exception
	{
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + "/upload").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", type);
		c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
		int code = c.getResponseCode();
		return code + ":" + (code < 400 ? new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8) : "");
	}

	@Test
	public void upload() throws Exception
	{
		int port;
		// The socket binds port 0 only to learn a free port, and it is closed before Jetty binds
		// that port.
		try (ServerSocket ss = new ServerSocket(0))
		{
			port = ss.getLocalPort();
		}
		Server server = JettyMain.start(port);
		// nanoTime makes the upload name unique, so a file left by an earlier run cannot satisfy
		// the checks.
		String name = "up-" + System.nanoTime() + ".txt";
		File f = new File("/opt/test/" + name);
		try
		{
			// a client path is cut to the base name
			assertEquals("200:", post(port, "multipart/form-data; boundary=XyZ", "--XyZ\r\nContent-Disposition: form-data; name=\"note\"\r\n\r\nhi\r\n"
					+ "--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"../" + name + "\"\r\n\r\nhello\r\n--XyZ--\r\n"));
			assertEquals("hello", Files.readString(f.toPath()));
			// The file is deleted here so that the next check, which looks for the same name,
			// starts with no such file.
			f.delete();
			// not multipart: refused without saving
			assertEquals("200:", post(port, "application/x-www-form-urlencoded", "file=hello"));
			assertEquals(0, new File("/opt/test").list((d, n) -> n.equals(name)).length);
			// a body cut off before its closing boundary, and a file with an empty name: errors, not success
			assertEquals("400:", post(port, "multipart/form-data; boundary=XyZ",
					"--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name + "\"\r\n\r\nhello"));
			assertEquals("500:", post(port, "multipart/form-data; boundary=XyZ",
					"--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"\"\r\n\r\nhello\r\n--XyZ--\r\n"));
		}
		finally
		{
			f.delete();
			server.stop();
		}
	}
}
