/*
 * Samples an eight-channel 12-bit ADC over SPI on a fixed-rate background thread and passes each
 * reading to an ADCChannel. getADCChannel creates channels on demand, and each pass reads only the
 * channels that have been created. A raw reading is converted to millivolts against referenceMV,
 * passed through that channel's Scaler if one is set, and stored with setValue. startConversion
 * starts the sampling scheduler and stopConversion shuts it down.
 */
package valtatix.device;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import valtatix.platform.adapter.SPI;
import valtatix.util.Scaler;

public class MCP3208 extends ADCDevice {	
	public static final int channelCount = 8;
	public static final int PRECISION = 4096;
	private SPI spi;
	private int reference;
	private ADCChannel channels[];
	private Scaler[] scalers;
	private ScheduledExecutorService scheduler;
	
	int cnt=0;
	int cnt2=0;
	boolean logP12VFail1st=true;
	int logP12VFailCnt=0;
	boolean logN12VFail1st=true;
	int logN12VFailCnt=0;	
	int cnt2a=0;	
	public MCP3208(SPI spi, int referenceMV) {
		this.spi = spi;
		this.reference = referenceMV;
		channels = new ADCChannel[channelCount];
		scalers = new Scaler[channelCount];
	}
	
	public int getChannelCount() {
		return channelCount;
	}

	public ADCChannel getADCChannel(int index) {
		if (channels[index] == null)
			channels[index] = new ADCChannel();
		return channels[index];
	}
	/**
	 * algo only takes effect if the channel does not exist yet; a later call returns the existing
	 * channel unchanged.
	 */
	public ADCChannel getADCChannel(int index, int algo) {
		if (channels[index] == null)
			channels[index] = new ADCChannel(algo);
		return channels[index];
	}
		
	public void startConversion(int period) {
		// Every call starts a new scheduler, and stopConversion stops the latest. period is in
		// microseconds.
		scheduler = Executors.newSingleThreadScheduledExecutor();
        scheduler.scheduleAtFixedRate(new Runnable() {
        	public void run() {
	        	byte[] buffer = new byte[3];	        		
		        try {
		        	for (int i=0; i<channelCount; i++) {
		        		if (channels[i] != null) {
				        	// Command byte: 0xC0 plus the channel number in bits 5..3; channel 5
				        	// gives 0xE8.
				        	buffer[0] = (byte)(i << 3);
				        	buffer[0] |= 0xC0;
				        	if(spi.demuxCsPin()) //Demux Mode
				        		buffer = spi.write(buffer, true);
				        	else
				        		buffer = spi.write(buffer);
				        	// Builds the 12-bit reading from bit 0 of byte 0 (bit 11), all of byte
				        	// 1 (bits 10..3) and the top three bits of byte 2 (bits 2..0), then
				        	// scales it to the reference. A reading of 2048 with a 3300 mV
				        	// reference gives 1650. Multiplying before the integer divide keeps
				        	// the precision.
				        	int value = (((buffer[0] & 0x01) << 11)
				        		    	+ ((buffer[1] & 0xff) << 3)
				        		    	+ ((buffer[2] & 0xe0) >> 5))
				        		    	* reference / PRECISION;
				        	if (scalers[i] != null) {
				        		// The scaled result is truncated to an int.
				        		value = (int)(scalers[i].scale(value));
				        	}
				        	channels[i].setValue(value);
		        		}
		        	}
		        }
		        catch (IOException e) {
		        	// A failed transfer ends only this pass; the next scheduled pass reads all
		        	// channels again.
		        	e.printStackTrace();
		        } 		        
	        }
        }, 0, period, TimeUnit.MICROSECONDS);
	}

	/**
	 * Runs the same sampling pass as startConversion(int).
	 */
	public void startConversion(int period, int[] array) {
		scheduler = Executors.newSingleThreadScheduledExecutor();
        scheduler.scheduleAtFixedRate(new Runnable() {
        	public void run() {
	        	byte[] buffer = new byte[3];	        		
		        try {
		        	for (int i=0; i<channelCount; i++) {
		        		if (channels[i] != null) {
				        	buffer[0] = (byte)(i << 3);
				        	buffer[0] |= 0xC0;
				        	if(spi.demuxCsPin()) //Demux Mode
				        		buffer = spi.write(buffer, true);
				        	else
				        		buffer = spi.write(buffer);
				        	int value = (((buffer[0] & 0x01) << 11)
				        		    	+ ((buffer[1] & 0xff) << 3)
				        		    	+ ((buffer[2] & 0xe0) >> 5))
				        		    	* reference / PRECISION;
				        	if (scalers[i] != null) {
				        		value = (int)(scalers[i].scale(value));
				        	}
				        	channels[i].setValue(value);
		        		}
		        	}
		        }
		        catch (IOException e) {
		        	e.printStackTrace();
		        } 		        
	        }
        }, 0, period, TimeUnit.MICROSECONDS);
	}
	
	public void stopConversion() {
		// A pass already running finishes, and no further passes of the latest scheduler start.
		if (scheduler != null) scheduler.shutdown();
	}

	public void setScaler(int id, Scaler s)
	{
		// The scaler applies from the next pass onward; null removes it.
		scalers[id] = s;
	}
}
