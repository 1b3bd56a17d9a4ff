/*
 * Drives Button, Contactor, L6206 and Buzzer through the GPIO and PWMPort adapters and checks the
 * levels and values they produce, reading pins from Pi4J's simulated provider and PWM state from
 * the Gpio class's pwmMode, pwmRange and pwmValues fields.
 */
package valtatix.device;

import static org.junit.Assert.*;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;

import com.pi4j.io.gpio.GpioFactory;
import com.pi4j.io.gpio.PinState;
import com.pi4j.io.gpio.RaspiPin;
import com.pi4j.io.gpio.SimulatedGpioProvider;
import com.pi4j.wiringpi.Gpio;

import valtatix.device.motor.AbstractMotor;
import valtatix.device.motor.L6206;
import valtatix.platform.adapter.GPIO;
import valtatix.platform.adapter.PWMPort;

/** D1 and D2 on Pi4J's simulated platform (pi4j.platform=simulated) and the wiringPi PWM stand-in. */
public class GpioDeviceTest {

	static SimulatedGpioProvider sim() {
		return (SimulatedGpioProvider) GpioFactory.getDefaultProvider();
	}

	/**
	 * Polls up to 400 times at 5 ms, about two seconds, then asserts the condition.
	 */
	static void await(BooleanSupplier c) throws InterruptedException {
		for (int i = 0; i < 400 && !c.getAsBoolean(); i++)
			Thread.sleep(5);
		assertTrue(c.getAsBoolean());
	}

	@Test
	public void buttonLightAndPressEvent() throws Exception {
		GPIO in = new GPIO(2, GPIO.PullMode.PULL_UP), light = new GPIO(3, GPIO.State.LOW);
		// The input starts high, which is the released level for an active-low button.
		sim().setState(RaspiPin.GPIO_02, PinState.HIGH);
		Button b = new Button(in, light, Button.ACTIVE_LOW);
		CountDownLatch pressed = new CountDownLatch(1);
		b.addActionListener(e -> pressed.countDown());
		b.setEnable(true);
		// Enabling the button drives the light pin high, and disabling it later drives the pin
		// low.
		assertEquals(PinState.HIGH, sim().getState(RaspiPin.GPIO_03));
		assertFalse(b.isPressed());
		sim().setState(RaspiPin.GPIO_02, PinState.LOW);
		assertTrue(pressed.await(2, TimeUnit.SECONDS));
		assertTrue(b.isPressed());
		b.setEnable(false);
		assertEquals(PinState.LOW, sim().getState(RaspiPin.GPIO_03));
	}

	@Test
	public void contactorDeadTimeAndV2Status() throws Exception {
		GPIO[] ctl = {new GPIO(4, GPIO.State.LOW), new GPIO(5, GPIO.State.LOW)};
		GPIO[] st = {new GPIO(6, GPIO.PullMode.PULL_DOWN), new GPIO(7, GPIO.PullMode.PULL_DOWN)};
		// 300 is the dead time: switching on again soon after switching off waits about that long,
		// and the 280 ms check below leaves room for timer slack.
		Contactor c = new Contactor(ctl, st, new boolean[] {true, true}, 300, Contactor.CONTROL_SCHEME_V2);
		c.setState(true);
		await(() -> ctl[0].isHigh() && ctl[1].isHigh());
		c.setState(false);
		await(() -> ctl[0].isLow() && ctl[1].isLow());
		long t = System.currentTimeMillis();
		c.setState(true);
		await(() -> ctl[1].isHigh());
		assertTrue(System.currentTimeMillis() - t >= 280);
		sim().setState(RaspiPin.GPIO_06, PinState.HIGH);
		sim().setState(RaspiPin.GPIO_07, PinState.LOW);
		assertTrue(c.getState(Contactor.CONTROL_SCHEME_V2, 1));
		assertFalse(c.getState(Contactor.CONTROL_SCHEME_V2, 3));
	}

	@Test
	public void l6206ForwardReverseBrake() {
		GPIO in1 = new GPIO(8, GPIO.State.LOW), in2 = new GPIO(9, GPIO.State.LOW), ena = new GPIO(10, GPIO.State.LOW);
		L6206 m = new L6206(in1, in2, ena);
		m.setSpeed(1);
		m.setDirection(AbstractMotor.FORWARD);
		m.setEnable(true);
		// Levels read in1, in2, ena: forward gives 1 and 0 with enable high, reverse gives 0 and
		// 1, and brake drives both inputs high with enable low.
		assertEquals("101", levels());
		m.setDirection(AbstractMotor.REVERSE);
		m.setEnable(true);
		assertEquals("011", levels());
		m.setBreak(0);
		m.setEnable(false);
		assertEquals("110", levels());
	}

	/** Levels driven on in1, in2, ena (pins 8 to 10). */
	static String levels() {
		return "" + sim().getState(RaspiPin.GPIO_08).getValue() + sim().getState(RaspiPin.GPIO_09).getValue()
				+ sim().getState(RaspiPin.GPIO_10).getValue();
	}

	@Test
	public void pwmDutyFrequencyAndBuzzer() throws Exception {
		PWMPort p = new PWMPort(0);
		assertEquals(Gpio.PWM_MODE_MS, Gpio.pwmMode);
		p.setDuty(50);
		// Duty in percent is value times 100 divided by range, so 50 comes back as 50.
		assertEquals(50, Gpio.pwmValues.get(1) * 100 / Gpio.pwmRange);
		L6206 m = new L6206(new GPIO(11, GPIO.State.LOW), new GPIO(12, GPIO.State.LOW), p);
		m.setSpeed(0.6);
		m.setEnable(true);
		// With the PWM port as enable, speed 0.6 sets a 60 % duty, and the brake value 0.5 later
		// sets 50 %.
		assertEquals(60, Gpio.pwmValues.get(1) * 100 / Gpio.pwmRange);
		m.setBreak(0.5);
		m.setEnable(false);
		assertEquals(50, Gpio.pwmValues.get(1) * 100 / Gpio.pwmRange);
		p.setFrequency(1000);
		p.setDuty(25);
		// After setFrequency(1000) the range is 600, so a 25 % duty gives 600 * 25 / 100 = 150.
		assertEquals(600, Gpio.pwmRange);
		assertEquals(150, (int) Gpio.pwmValues.get(1));
		Buzzer bz = new Buzzer();
		bz.BuzzerAdd(1, 2000, 300, 50);
		bz.BuzzerRun();
		// At 2000 Hz the range halves to 300, and channel 23 carries 150, which is 50 % of 300,
		// before it returns to 0.
		await(() -> Gpio.pwmValues.get(23) == 150);
		assertEquals(300, Gpio.pwmRange);
		await(() -> Gpio.pwmValues.get(23) == 0);
	}

	@Test
	public void contactorLowLevelConductingChannel() throws Exception {
		for (int ver : new int[] {1, Contactor.CONTROL_SCHEME_V2}) {
			// Adding 2 * ver to the pin numbers gives each scheme version its own pin pair.
			GPIO[] ctl = {new GPIO(11 + 2 * ver, GPIO.State.HIGH), new GPIO(12 + 2 * ver, GPIO.State.LOW)};
			// Channel 0 is flagged false and conducts when driven low: it starts high, goes low
			// when the contactor is switched on, and goes high again when it is switched off,
			// while channel 1 does the opposite.
			Contactor c = new Contactor(ctl, new boolean[] {false, true}, 0, ver);
			c.setState(true);
			await(() -> ctl[0].isLow() && ctl[1].isHigh());
			assertTrue(c.getState() && c.getState(1, 1));
			c.setState(false);
			await(() -> ctl[0].isHigh() && ctl[1].isLow());
			assertFalse(c.getState() || c.getState(1, 1));
		}
	}
}
