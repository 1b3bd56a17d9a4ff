/*
 * Appends timestamped lines to a per-day file ./logs/yyyyMMdd.log through static write and writeln
 * calls. Each write checks the day. On the first write or a day change it switches files with
 * updateFile, which then zips the previous file and deletes logs older than 30 days on a
 * background thread. The instance constructor only wraps System.out with autoflush.
 */
package valtatix.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Logger extends PrintStream
{
	private static DateFormat date = new SimpleDateFormat("yyyyMMdd HH:mm:ss:SSS");
	private static File oldLogFile;
	private static File logFile;
	private static String today = "";
	
	public Logger()
	{
		super(System.out, true);
	}

	/**
	 * Synchronized so file switching and appends from several threads do not interleave. Stack
	 * index 3 is the caller of the public write or writeln wrapper, since 0 is getStackTrace, 1 is
	 * this method and 2 is the wrapper.
	 */
	private synchronized static void write(String message)
	{
		Date d = new Date();
		String day = date.format(d).substring(0, 8);
		message = "[" + Thread.currentThread().getStackTrace()[3].getClassName()+"]\t" + String.format("%-30s", Thread.currentThread().getName()) + date.format(d) + " " + message;
		
		try
		{
			if( logFile == null || day.equals(today) == false || logFile.getName().startsWith(day) == false  )
			{
				// The day-change marker is appended after the message, with today read before and
				// after updateFile changes it.
				message += "\n ***** yesterday: " + today;			
				updateFile(d);
				message += ", today: " + today + " *****";
			}
			
			try(FileOutputStream fos = new FileOutputStream(logFile, true)) {
				fos.write((message).getBytes());
			}
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
	}
	
	public static void write(Object obj)
	{
		write(obj.toString());
	}
	
	public static void writeln(Object obj)
	{
		// writeln ends with \r\n; write adds no line break.
		write(obj.toString() + "\r\n");
	}
	
	public static void write(long value)
	{
		write(Long.toString(value));
	}
	
	public static void writeln(long value)
	{		
		write(Long.toString(value) + "\r\n");
	}
	
	public static void updateFile(Date d)
	{
		File f = new File("./logs");
		f.mkdir();
		today = date.format(d).substring(0, 8);
		f = new File("./logs/" + today + ".log");
		oldLogFile = logFile;
		logFile = f;
		// Zip the previous log and purge files older than 30 days in the background
		Thread thread = new Thread(){
			
			@Override
			public void run(){
				try
				{
					if(oldLogFile != null)
					{
						if(oldLogFile.exists())
						{
							// The first "log" in a yyyyMMdd.log name is the extension, so the zip
							// keeps the day as its name.
							// All three streams are closed on failure as well; the log is then kept.
							try(FileOutputStream fos = new FileOutputStream("./logs/" + oldLogFile.getName().replaceFirst("log", "zip"));
								ZipOutputStream zipOut = new ZipOutputStream(fos);
								FileInputStream fis = new FileInputStream(oldLogFile))
							{
								ZipEntry zipEntry = new ZipEntry(oldLogFile.getName());
								zipOut.putNextEntry(zipEntry);
								byte[] bytes = new byte[1024];
								int length;
								while((length = fis.read(bytes)) >= 0)
								{
								  zipOut.write(bytes, 0, length);
								}
							}
							oldLogFile.delete();
							oldLogFile = null;
						}
					}
					
					File f = new File("./logs/");
					File[] files = f.listFiles();
					for(int i=0;i<files.length;i++)
					{
						// The L suffixes keep the 30-day limit, 2,592,000,000 ms, from overflowing
						// int.
						if(System.currentTimeMillis() - files[i].lastModified() > 1000L*60L*60L*24L*30L)
						{
							files[i].delete();
						}
					}
				}
				catch(IOException e)
				{
					e.printStackTrace();
					System.out.println(e.getMessage());
				}
			}
			
		};
		thread.start();
	}
}
