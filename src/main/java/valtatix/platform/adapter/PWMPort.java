/*
 * Drives hardware PWM through Pi4J on one of two channels, or in emulation only remembers the
 * requested duty. The PWM range holds the period in ticks, and setDuty turns a percentage into
 * ticks of that period; getDuty converts back.
 */
package valtatix.platform.adapter;

import com.pi4j.io.gpio.GpioFactory;
import com.pi4j.io.gpio.GpioPinPwmOutput;
import com.pi4j.io.gpio.Pin;
import com.pi4j.io.gpio.RaspiPin;
import com.pi4j.util.CommandArgumentParser;
import com.pi4j.wiringpi.Gpio;

public class PWMPort {

	/**
	 * The period is this divided by the frequency: 1000 Hz gives a range of 600 ticks.
	 */
	private static final int FREQ_DIV = 600000; // 600kHz
	private boolean isEmulate;
	private GpioPinPwmOutput pwm;
	private int period;
	private double duty;
	
	/**
	 * Channel 0 maps to pin 1 and channel 1 to pin 23; other channel numbers throw on the hardware
	 * path.
	 */
	Pin[] channelMap = new Pin[] {
			RaspiPin.GPIO_01,
			RaspiPin.GPIO_23
			};
	
	public PWMPort(int channel, boolean isEmulate) {
		
		this.isEmulate = isEmulate;
		
		if (!isEmulate) {
			this.pwm = GpioFactory.getInstance().provisionPwmOutputPin(CommandArgumentParser.getPin(RaspiPin.class, channelMap[channel]));
			// Mark-space mode makes the duty a plain high-time fraction of the range, which the
			// percentage math relies on.
			Gpio.pwmSetMode(Gpio.PWM_MODE_MS);
			pwm.setPwmRange(100);
			pwm.setPwm(0);
			period = 100;
		}
	}
	
	public PWMPort(int channel) {
		this(channel, false);
	}
	
	public double getDuty() {
		
		if (isEmulate) {
			return duty;
		} else {
			// Example: 300 ticks of a 600 period gives 50.0.
			return pwm.getPwm() * 100.0 / period;
		}
	}
	
	public void setFrequency(int freq) {
		
		// A freq of 0 throws ArithmeticException.
		period = FREQ_DIV / freq;			
		
		if (!isEmulate) {
			pwm.setPwmRange(period);
		}
	}
	
	/**
	 * Duties above 99 are clamped to full on and below 1 to off; with period 600 a duty of 50
	 * becomes (int)(50 * 600 / 100) = 300 ticks. In emulation the caller's unclamped value is
	 * stored and returned by getDuty.
	 */
	public void setDuty(double duty) {
		
		int d;
		
		if (duty > 99)
			d = period;
		else if (duty < 1)
			d = 0;
		else
			d = (int)(duty * period / 100);
		
		if (isEmulate) {
			this.duty = duty;
		} else {
			pwm.setPwm(d);
		}
	}
}
