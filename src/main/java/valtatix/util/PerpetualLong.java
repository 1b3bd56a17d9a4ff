package valtatix.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A class for perpetual longs. The data will be stored in the
 * specified file. The whole file will be overwritten on writing.
 */
public class PerpetualLong {
	/**
	 * Number to be stored.
	 */
	private long value;
	/**
	 * Source file.
	 */
	private File sourceFile;
	
	/**
	 * Create the class by specifying the file.
	 * @param source File
	 */
	public PerpetualLong(File source) {
		// A missing or unreadable file sets the value to 0 and tries to write "0". Content that is
		// not a number makes the constructor throw NumberFormatException.
		this.sourceFile = source;
		try {
			FileInputStream fis = new FileInputStream(source);
			byte[] b = new byte[fis.available()];
			fis.read(b);
			fis.close();
			this.value = Long.parseLong(new String(b));
		} catch (IOException e) {
			this.setValue(0);
		}
	}
	
	/**
	 * Returns the value stored.
	 * @return Value stored
	 */
	public long getValue() { return value; }
	/**
	 * Store a new value. The file will be overwritten.
	 * @param v New value
	 */
	public void setValue(long v) {
		// Write failures are ignored; the value in memory still changes.
		this.value = v;
		try {
			FileOutputStream fos = new FileOutputStream(this.sourceFile);
			fos.write(Long.toString(this.value).getBytes());
			fos.close();
		} catch (IOException e) {
		}
	}
}
