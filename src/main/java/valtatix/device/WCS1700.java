/*
 * Computes a sensor sensitivity as a fixed fourth-order polynomial in the given temperature; at
 * temperature 0 it returns c0, about -10.337.
 */
package valtatix.device;

public class WCS1700 {
	private static double c4 = -6.706954016 * Math.pow(10, -10);
	private static double c3 = 9.22579579 * Math.pow(10, -7);
	private static double c2 = -4.989169135 * Math.pow(10, -4);
	private static double c1 = 1.225454563 * Math.pow(10, -1);
	private static double c0 = -10.33739462;
	
	public static double getSensitivity(double temp) {
		return c4*Math.pow(temp, 4) + c3*Math.pow(temp, 3) + c2*Math.pow(temp, 2) + c1*Math.pow(temp, 1) +c0;
	}
}
