// Stand-in for Pi4J's com.pi4j.wiringpi.Spi (the native wiringPi SPI calls): not the real SPI bus.
// Only the members the project calls. A channel must be set up before it transfers (else -1, as
// the driver answers); each transfer is answered by the responder set for its channel, which plays
// the chip and returns the bytes clocked back (plain loopback when none is set).
package com.pi4j.wiringpi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.UnaryOperator;

public class Spi {

	public static int CHANNEL_0 = 0;
	public static int CHANNEL_1 = 1;

	public static int MODE_0 = 0;
	public static int MODE_1 = 1;
	public static int MODE_2 = 2;
	public static int MODE_3 = 3;

	/** The chip on each channel: bytes sent in, bytes clocked back out (same length). */
	public static final Map<Integer, UnaryOperator<byte[]>> responders = new ConcurrentHashMap<>();
	/** Mode and speed of each channel's last setup. */
	public static final Map<Integer, int[]> setups = new ConcurrentHashMap<>();

	public static int wiringPiSPISetup(int channel, int speed) {
		return wiringPiSPISetupMode(channel, speed, MODE_0);
	}

	/**
	 * Returns the channel number on success, whereas wiringPi returns the Linux file descriptor of
	 * the opened device.
	 */
	public static int wiringPiSPISetupMode(int channel, int speed, int mode) {
		if (channel != CHANNEL_0 && channel != CHANNEL_1)
			return -1;
		setups.put(channel, new int[] {mode, speed});
		return channel;
	}

	public static int wiringPiSPIDataRW(int channel, String data) {
		return wiringPiSPIDataRW(channel, data.getBytes());
	}

	public static int wiringPiSPIDataRW(int channel, byte[] data) {
		if (!setups.containsKey(channel))
			return -1;
		UnaryOperator<byte[]> chip = responders.get(channel);
		if (chip != null)
			System.arraycopy(chip.apply(data.clone()), 0, data, 0, data.length);
		return data.length;
	}
}
