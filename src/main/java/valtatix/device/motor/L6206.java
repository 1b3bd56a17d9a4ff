/*
 * Drives a motor through two GPIO inputs plus either an on/off enable GPIO or a PWM port,
 * depending on which public constructor is used. setSpeed and setBreak only clamp and store a
 * value in 0..1. Nothing reaches the pins until setEnable is called, so speed, break and direction
 * must be set first. Enabling drives both inputs high for 100 ms, then drops one input according
 * to direction and applies the speed. Disabling holds both inputs high and applies the break
 * value.
 */
package valtatix.device.motor;

import java.awt.event.ActionListener;

import valtatix.platform.adapter.GPIO;
import valtatix.platform.adapter.PWMPort;

public class L6206 extends AbstractMotor
{
	private GPIO in1;
	private GPIO in2;
	private GPIO ena;
	private PWMPort pwm;
	private double speedPWM;
	private double breakPWM;
	private boolean isSpeedAdjustable;
	private boolean isEnable;
	private int direction;

	private L6206(GPIO in1, GPIO in2)
	{
		this.in1 = in1;
		this.in2 = in2;
		speedPWM = 0;
		breakPWM = 0;
		isEnable = false;
		direction = FORWARD;
	}

	public L6206(GPIO in1, GPIO in2, GPIO ena)
	{
		this(in1, in2);
		isSpeedAdjustable = false;
		this.ena = ena;
	}

	public L6206(GPIO in1, GPIO in2, PWMPort pwm)
	{
		this(in1, in2);
		isSpeedAdjustable = true;
		this.pwm = pwm;
	}

	public void addOverCurrentEventListener(ActionListener l)
	{
		// ena is assigned only by the GPIO constructor, so the listener methods need that
		// constructor.
		ena.addActionListener(l);
	}

	public void removeOverCurrentEventListener()
	{
		ena.removeListener();
	}

	@Override
	public double getBreak()
	{
		return breakPWM;
	}

	@Override
	public int getDirection()
	{
		return direction;
	}

	@Override
	public boolean getEnable()
	{
		return isEnable;
	}

	@Override
	public double getSpeed()
	{
		return speedPWM;
	}

	@Override
	public void setBreak(double force)
	{
		// For example, 1.7 is stored as 1.0 and -0.2 as 0.
		if (force > 1.0)
		{
			force = 1.0;
		}
		else if (force < 0)
		{
			force = 0;
		}
		breakPWM = force;
	}

	@Override
	public void setDirection(int dir)
	{
		direction = dir;
	}

	@Override
	public void setEnable(boolean isEnable)
	{
		this.isEnable = isEnable;

		if (isEnable) {
			in1.setState(1);
			in2.setState(1);

			// The sleep blocks the calling thread for the whole 100 ms.
			try { Thread.sleep(100); } catch (InterruptedException e) {}

			// Any direction other than FORWARD, not only REVERSE, drops in1.
			if (direction == FORWARD) in2.setState(0);
			else in1.setState(0);

			if (isSpeedAdjustable)
			{
				// The duty is given as a percentage, so a speed of 0.35 becomes 35.
				pwm.setDuty(speedPWM * 100);
			}
			else
			{
				// An on/off enable pin can only round the speed: 0.5 and above switches it on.
				if (speedPWM >= 0.5) {
					ena.setState(1);
				} else {
					ena.setState(0);
				}
			}
		} else {
			in1.setState(1);
			in2.setState(1);

			if (isSpeedAdjustable)
			{
				pwm.setDuty(breakPWM * 100);
			}
			else
			{
				if (breakPWM >= 0.5) {
					ena.setState(1);
				} else {
					ena.setState(0);
				}
			}
		}
	}

	@Override
	public void setSpeed(double speed)
	{
		if (speed > 1.0)
		{
			speed = 1.0;
		}
		else if (speed < 0)
		{
			speed = 0;
		}
		speedPWM = speed;
	}

}
