/*
 * Frames Modbus requests with a CRC, sends them over a SerialAdapter and rebuilds replies from the
 * serial byte stream. A listener installed in the constructor appends each incoming byte to a
 * growing array and restarts a 10 ms timer. When the timer fires with no newer byte, the frame is
 * published in the volatile buffer field. read() clears buffer, sends, waits up to TIMEOUT ms for
 * it to fill, then checks and strips the trailing two CRC bytes. write() sends and then just
 * sleeps.
 */
package valtatix.comm;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Timer;
import java.util.TimerTask;

import valtatix.platform.adapter.SerialAdapter;
import valtatix.util.CRC16;
import valtatix.util.DataEvent;
import valtatix.util.DataListener;
import valtatix.util.Logger;

/*
 * Modbus RTU implementation
 */

public class Modbus 
{
	/**
	 * Describes a register by address, size and scaling factor; the two-argument constructor uses
	 * a scaler of 1.
	 */
	public static class Register
	{
		private int addr;
		private int size;
		private double scaler;
		
		public Register(int addr, int size, double s)
		{
			setAddr(addr);
			setSize(size);
			setScaler(s);
		}
		
		public Register(int addr, int size)
		{
			setAddr(addr);
			setSize(size);
			setScaler(1);
		}
		
		public int getAddr() 
		{
			return addr;
		}
		
		public void setAddr(int addr) 
		{
			this.addr = addr;
		}
		
		public int getSize() 
		{
			return size;
		}
		
		public void setSize(int size) 
		{
			this.size = size;
		}
		
		public double getScaler() 
		{
			return scaler;
		}
		
		public void setScaler(double scaler) 
		{
			this.scaler = scaler;
		}
	}
		
	/**
	 * Milliseconds that read() waits for a reply and that write() sleeps after sending.
	 */
	private static int TIMEOUT = 200;
	
	private SerialAdapter serial;
	private DataListener[] listeners;
	private int[] uids;
	private CRC16 checksum;
	/**
	 * Volatile because the timer thread publishes finished frames here while read() polls it on
	 * the caller's thread.
	 */
	private volatile byte[] buffer;

	public Modbus(SerialAdapter serial)
	{
		this.serial = serial;
		listeners = new DataListener[0];
		uids = new int[0];
		checksum = new CRC16(0x18005);
		serial.addDataEventListener(new DataListener() {
			byte[] internalBuffer;
			Timer msgOut;
			
			@Override
			public synchronized void dataReceived(DataEvent evt) 
			{
				byte[] temp;
				byte[] b = evt.getData();

				for(int i = 0; i < b.length; i++)
				{
					// Each new byte cancels the pending end-of-frame timer, so only the timer of
					// the latest byte can publish the frame.
					if(msgOut != null)
						msgOut.cancel();

					// Grows the frame by one slot per byte; e.g. the third byte copies the two
					// held bytes and is stored at index 2.
					if(internalBuffer == null)
						temp = new byte[1];
					else
					{
						temp = new byte[internalBuffer.length + 1];
						System.arraycopy(internalBuffer, 0, temp, 0, internalBuffer.length);
					}
							
					temp[temp.length - 1] = b[i];
					internalBuffer = temp;

					// the frame is complete once no byte arrives for 10 ms
					final byte[] frame = temp;
					final Object lock = this;
					msgOut = new Timer();
					msgOut.schedule(new TimerTask() {
						@Override
						public void run() 
						{
							// Hands the finished frame to read(), which polls this field, unless a
							// later byte has grown it meanwhile. The next byte starts a new frame.
							synchronized(lock)
							{
								if(internalBuffer == frame)
								{
									buffer = internalBuffer;
									internalBuffer = null;
								}
							}
						}
					}, 10);
				}

			}
		});
	}
	
	/**
	 * Grows listeners and uids into new arrays one slot longer, keeping index i of each paired; a
	 * uid already present is appended again rather than replaced.
	 */
	public void addDataListener(int uid, DataListener l)
	{
		DataListener[] newListeners = new DataListener[listeners.length + 1];
		System.arraycopy(listeners, 0, newListeners, 0, listeners.length);
		listeners = newListeners;
		int[] newUids = new int[uids.length + 1];
		System.arraycopy(uids, 0, newUids, 0, uids.length);
		uids = newUids;
		
		listeners[listeners.length - 1] = l;
		uids[uids.length - 1] = uid;
	}
	
	public byte[] read(byte[] b) throws Exception
	{
		byte[] payload = new byte[b.length + 2];
		System.arraycopy(b, 0, payload, 0, b.length);
		
		// The CRC is appended low byte first, then high byte; e.g. a CRC of 0x1234 gives trailing
		// bytes 0x34 then 0x12.
		int crc = checksum.calcCRC(b, b.length);
		payload[payload.length - 2] = (byte) (crc & 0xFF);
		payload[payload.length - 1] = (byte) (crc >> 8);
		// Cleared before sending so a frame left from an earlier exchange is not taken as this
		// reply.
		buffer = null;
		
		try 
		{
			this.serial.write(payload);
		} 
		catch (IOException e) 
		{
			// A failed send is only logged, so the wait below runs out and the call ends in the
			// null-buffer exception.
			Logger.writeln("Modbus serial write error");
		}
		
		// Spins without sleeping until the timer publishes a frame or TIMEOUT ms pass, then sleeps
		// 20 ms in either case.
		long timeout = System.currentTimeMillis() + TIMEOUT;
		while(buffer == null && System.currentTimeMillis() < timeout)
		{}
		Thread.sleep(20);
		// A usable reply needs more than two bytes, because the last two are the CRC.
		if(buffer == null || buffer.length <= 2)
		{
			if(buffer == null)
				Logger.writeln("Modbus buffer read error: buffer still null");
			else
				Logger.writeln("Modbus buffer read error: buffer length <= 2");
			throw new Exception();
		}
		
		// Recomputes the CRC over the reply body and compares its high byte with the last received
		// byte and its low byte with the one before.
		byte reply[] = new byte[buffer.length - 2];
		System.arraycopy(buffer, 0, reply, 0, reply.length);
		crc = checksum.calcCRC(reply, reply.length);
		if((crc >> 8) != (buffer[buffer.length - 1] & 0xff) || 
				(crc & 0xff) !=(buffer[buffer.length - 2] & 0xff))
		{
			Logger.writeln("Modbus CRC error");
			throw new Exception();
		}
		return reply;
	}
	
	/**
	 * Sends with a CRC and then sleeps the full timeout. Any reply lands in buffer and is not
	 * returned. A failed send is thrown as an UncheckedIOException.
	 */
	public void write(byte[] b)
	{
		byte[] payload = new byte[b.length + 2];
		System.arraycopy(b, 0, payload, 0, b.length);
		int crc = checksum.calcCRC(b, b.length);
		payload[payload.length - 2] = (byte) (crc & 0xFF);
		payload[payload.length - 1] = (byte) (crc >> 8);
		buffer = null;
		try 
		{
			serial.write(payload);
		} 
		catch (IOException e) 
		{
			throw new UncheckedIOException(e);
		}
		try 
		{
			Thread.sleep(TIMEOUT);
		} 
		catch (InterruptedException e) 
		{}
	}
	
}
