/*
 * Declares a motor contract of getters and setters for break, direction, enable state and speed,
 * with FORWARD and REVERSE as the direction codes.
 */
package valtatix.device.motor;

public abstract class AbstractMotor
{

	public static int FORWARD = 1;
	public static int REVERSE = 2;

	public abstract double getBreak();

	public abstract int getDirection();

	public abstract boolean getEnable();

	public abstract double getSpeed();

	public abstract void setBreak(double force);

	public abstract void setDirection(int dir);

	public abstract void setEnable(boolean isEnable);

	public abstract void setSpeed(double speed);

}
