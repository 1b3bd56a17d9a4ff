/*
 * Runs SPI transfers through wiringPi. Each instance records a channel, clock frequency and mode,
 * plus how to select the device: the channel's own chip select, one GPIO driven low, or several
 * GPIOs set to a pattern. Both transfer methods are static and synchronized, sharing a cache of
 * the last bus settings so the bus is reconfigured only when a transfer needs different ones.
 * write(b) uses the single chip-select GPIO and write(b, flag) uses the pattern; both exchange
 * data in place and return the same array.
 */
package valtatix.platform.adapter;

import com.pi4j.wiringpi.Spi;

import java.io.IOException;

import valtatix.util.Logger;

public class SPI {

	 /**
	  * Plain 0 to 3 codes for the constructors' mode argument, which maps them to wiringPi modes.
	  */
	 public static int MODE0 = 0;
	 public static int MODE1 = 1;
	 public static int MODE2 = 2;
	 public static int MODE3 = 3;
	 
	 /**
	  * Shared by every instance; -1 matches no real setting, so the first transfer always runs
	  * setup.
	  */
	 private static int currentFreq = -1;
	 private static int currentMode = -1;
	 private static int currentChannel = -1;
	 
	 private int freq;
	 private int mode;
	 private int channel;
	 private GPIO csn;
	 
	 private GPIO[] csDemux = null;
	 private int[] demuxStates;
	 private boolean demuxCSPin = false;

	 /**
	  * Channel 0 selects CHANNEL_0 and any other value CHANNEL_1; modes 0 to 2 map directly and
	  * anything else becomes MODE_3.
	  */
	 public SPI(int channel, int freq, int mode) {
		 
		 if (channel == 0)
			 this.channel = Spi.CHANNEL_0;
		 else
			 this.channel = Spi.CHANNEL_1;
		 
		 this.freq = freq;
		 
		 switch (mode) {
		 case 0:
			 this.mode = Spi.MODE_0;
			 break;
		 case 1:
			 this.mode = Spi.MODE_1;
			 break;
		 case 2:
			 this.mode = Spi.MODE_2;
			 break;
		 default:
			 this.mode = Spi.MODE_3;
			 break;
		 }
	 }

	 /**
	  * Always uses channel 0; the given GPIO is driven low for each transfer and high afterwards.
	  */
	 public SPI(GPIO csn, int freq, int mode) {
		 
		 this.channel = Spi.CHANNEL_0;
		 this.freq = freq;
		 this.csn = csn;
		 
		 switch (mode) {
		 case 0:
			 this.mode = Spi.MODE_0;
			 break;
		 case 1:
			 this.mode = Spi.MODE_1;
			 break;
		 case 2:
			 this.mode = Spi.MODE_2;
			 break;
		 default:
			 this.mode = Spi.MODE_3;
			 break;
		 }
	 }
	
	 /**
	  * csn and csStates are parallel: before each transfer csn[j] is set to csStates[j], so
	  * csStates must be at least as long as csn.
	  */
	 public SPI(GPIO[] csn, int[] csStates, int freq, int mode) {
		 
		 this.freq = freq;
		 this.csDemux = csn;
		 this.demuxStates = csStates;
		 this.demuxCSPin = true;
		 this.channel = Spi.CHANNEL_0;

		 switch (mode) {
		 case 0:
			 this.mode = Spi.MODE_0;
			 break;
		 case 1:
			 this.mode = Spi.MODE_1;
			 break;
		 case 2:
			 this.mode = Spi.MODE_2;
			 break;
		 default:
			 this.mode = Spi.MODE_3;
			 break;
		 }
	 }
	
	 public SPI(GPIO csn, int channel, int freq, int mode) {
		 
		 this.csn = csn;

		 if (channel == 0)
			 this.channel = Spi.CHANNEL_0;
		 else
			 this.channel = Spi.CHANNEL_1;
		 
		 this.freq = freq;
		 
		 switch (mode) {
		 case 0:
			 this.mode = Spi.MODE_0;
			 break;
		 case 1:
			 this.mode = Spi.MODE_1;
			 break;
		 case 2:
			 this.mode = Spi.MODE_2;
			 break;
		 default:
			 this.mode = Spi.MODE_3;
			 break;
		 }
	 }
	 
	 public SPI(GPIO[] csn, int[] csStates, int channel, int freq, int mode) {
		 
		 this.csDemux = csn;
		 this.demuxStates = csStates;
		 this.demuxCSPin = true;

		 if (channel == 0)
			 this.channel = Spi.CHANNEL_0;
		 else
			 this.channel = Spi.CHANNEL_1;
		 
		 this.freq = freq;
		 
		 switch (mode) {
		 case 0:
			 this.mode = Spi.MODE_0;
			 break;
		 case 1:
			 this.mode = Spi.MODE_1;
			 break;
		 case 2:
			 this.mode = Spi.MODE_2;
			 break;
		 default:
			 this.mode = Spi.MODE_3;
			 break;
		 }
	 }
	 
	 public GPIO getCSN() {
		 return csn;
	 }
	 
	 public boolean demuxCsPin() {
		 
		 return demuxCSPin;
	 }

	/**
	 * The next transfer sees a frequency differing from the cache and reconfigures the bus.
	 */
	public void setBaud(int baud) {
		
		this.freq = baud;		
	}
	
	public byte[] write(byte[] b) throws IOException {
		
		return write(csn, channel, freq, mode, b);
	}
	
	/**
	 * The boolean is not read; calling this overload is what selects the GPIO pattern.
	 */
	public byte[] write(byte[] b, boolean muxSPI) throws IOException {
		
		return write(csDemux, demuxStates, channel, freq, mode, b);
	}
	
	/**
	 * Static and synchronized, so transfers from all instances are serialized, keeping the cached
	 * settings true to the bus.
	 */
	private static synchronized byte[] write(GPIO cs, int channel, int freq, int mode, byte[] b) throws IOException {

		int r = 0;

		// reconfigure the bus only when channel, mode or speed changed since the last transfer
		if (currentChannel != channel || currentMode != mode || currentFreq != freq) {
		
			if (mode == Spi.MODE_0)
				Spi.wiringPiSPISetup(channel, freq);
			else
				Spi.wiringPiSPISetupMode(channel, freq, mode);
			
			currentChannel = channel;
			currentMode = mode;
			currentFreq = freq;
			// This dummy transfer runs before the chip-select GPIO is driven low.
			Spi.wiringPiSPIDataRW(channel, "0");
		}
		
		// Chip select is active low: 0 before the transfer, 1 after it.
		if (cs != null)			
			cs.setState(0);

		// wiringPi overwrites b with the bytes clocked in, so the returned array holds the reply.
		// A result of -1 is only logged, and b is still returned.
		r = Spi.wiringPiSPIDataRW(channel, b);
	
		if (r == -1)
			Logger.writeln("error in SPI read driver!");
		
		if (cs != null)
			cs.setState(1);
		
		return b;
	}
	
	private static synchronized byte[] write(GPIO[] cs, int[] csStates, int channel, int freq, int mode, byte[] b) throws IOException {

		int r = 0;

		if (currentChannel != channel || currentMode != mode || currentFreq != freq) {
		
			if (mode == Spi.MODE_0)
				Spi.wiringPiSPISetup(channel, freq);
			else
				Spi.wiringPiSPISetupMode(channel, freq, mode);
			
			currentChannel = channel;
			currentMode = mode;
			currentFreq = freq;
			Spi.wiringPiSPIDataRW(channel, "0");
		}
		
		if (cs != null) {
			// Puts the chip-select pins into the pattern that picks the target device.
			for (int j = 0; j < cs.length; j++)
				cs[j].setState(csStates[j]);			
		}

		r = Spi.wiringPiSPIDataRW(channel, b);
	
		if (r == -1)
			Logger.writeln("error in SPI read driver!");
		
		if (cs != null) {
			// After the transfer every pin is driven high, whatever the pattern was.
			for (int j = 0; j < cs.length; j++)
				cs[j].setState(1);
			
			return b;
		} else
			return b;
	}

}
