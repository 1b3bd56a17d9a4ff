/*
 * Abstract output that takes a full LED color array, with two separate write methods.
 */
package valtatix.device;

import java.awt.Color;

public abstract class LEDController
{
	public abstract void setColor(Color[] map);
	public abstract void setColorDirectRGB(Color[] map);
}
