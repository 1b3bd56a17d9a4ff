/*
 * Describes one LED effect: its kind, its color list and its timings, which LED.setColorByMode
 * reads. The constructors normalize colorList so that the indexes used there exist. An empty list
 * becomes one white. Running is padded to three colors and Breathing to two, each by repeating the
 * first color, while Flashing gets no padding.
 */
package valtatix.device;

import java.awt.Color;
import java.util.Arrays;

public class LEDMode {
	public enum LEDEffect {
		Static, Running, Flashing, Breathing
	}
	
	public LEDEffect mode = LEDEffect.Static;
	public Color[] colorList;
	public int delay=15;
	public int initLast=2000;

	public LEDMode(Color c) {
		mode = LEDEffect.Static;
		colorList = new Color[] {c};
		delay=0;
	}
	
	/* Running Light Mode*/
	public LEDMode(LEDEffect mode, Color[] colorMap, int delay) {
		this.mode = mode;
		// The caller's array is kept unless padding replaces it with a copy.
		this.colorList = colorMap;
		this.delay = delay;
		if(this.colorList.length==0)
			this.colorList = new Color[] {Color.white};
		if(mode==LEDEffect.Running)
			while(this.colorList.length<3) {
				this.colorList = Arrays.copyOf(this.colorList, this.colorList.length+1);
				this.colorList[this.colorList.length-1] = this.colorList[0];
			}
		if(mode==LEDEffect.Breathing&&this.colorList.length<2) {
			this.colorList = Arrays.copyOf(this.colorList, 2);
			this.colorList[1] = this.colorList[0];
		}
	}

	/* Breathing Light Mode*/
	/* Flashing Light Mode*/
	public LEDMode(LEDEffect mode, Color[] colorMap, int initLast, int flashDelay) {
		this.mode = mode;
		this.colorList = colorMap;
		this.delay = flashDelay;
		// This constructor sets initLast; the three-argument one leaves the default of 2000.
		this.initLast = initLast;
		if(this.colorList.length==0)
			this.colorList = new Color[] {Color.white};
		if(mode==LEDEffect.Breathing&&this.colorList.length<2) {
			this.colorList = Arrays.copyOf(this.colorList, 2);
			this.colorList[1] = this.colorList[0];
		}
	}

}
