// Stand-in for Pi4J's com.pi4j.wiringpi.Gpio (the native wiringPi PWM calls): not the real PWM
// hardware. Only the PWM members reached here: the mode, the range (shared by both PWM channels, as
// on the Pi) and the value written to each pin, kept for a test or run to read.
package com.pi4j.wiringpi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Gpio {

	public static final int PWM_MODE_MS = 0;

	/** wiringPi's defaults: balanced mode, range 1024. */
	public static volatile int pwmMode = 1;
	public static volatile int pwmRange = 1024;
	/** Value last written, by wiringPi pin number. */
	public static final Map<Integer, Integer> pwmValues = new ConcurrentHashMap<>();

	public static void pwmSetMode(int mode) {
		pwmMode = mode;
	}

	public static void pwmSetRange(int range) {
		pwmRange = range;
	}

	public static void pwmWrite(int pin, int value) {
		pwmValues.put(pin, value);
	}
}
