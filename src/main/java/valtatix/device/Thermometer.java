/*
 * Abstract source of a temperature reading returned as a double.
 */
package valtatix.device;

public abstract class Thermometer {
	public abstract double getTemperature();
}
