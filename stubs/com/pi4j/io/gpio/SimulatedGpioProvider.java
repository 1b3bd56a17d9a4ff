// Stand-in for Pi4J 1.2's com.pi4j.io.gpio.SimulatedGpioProvider (chosen by pi4j.platform=simulated):
// the same simulated pins (setState drives any pin, inputs included, and fires its listeners), plus
// the hardware PWM range and value that Pi4J's simulated provider lacks; like Pi4J's Raspberry Pi
// provider it sends them to wiringPi, here the com.pi4j.wiringpi.Gpio stand-in.
package com.pi4j.io.gpio;

import com.pi4j.wiringpi.Gpio;

public class SimulatedGpioProvider extends GpioProviderBase implements GpioProvider {

	public static String NAME;

	public SimulatedGpioProvider() {
		String name = System.getenv().get("SimulatedPlatform");
		NAME = (name == null) ? "RaspberryPi GPIO Provider" : name;
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public void setState(Pin pin, PinState state) {
		getPinCache(pin).setState(state);
		dispatchPinDigitalStateChangeEvent(pin, state);
	}

	@Override
	public void setPwmRange(Pin pin, int range) {
		Gpio.pwmSetRange(range);
	}

	@Override
	public void setPwm(Pin pin, int value) {
		Gpio.pwmWrite(pin.getAddress(), value);
		getPinCache(pin).setPwmValue(value);
	}
}
