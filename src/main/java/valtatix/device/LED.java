/*
 * Drives a chain of casecade LEDs through an LEDController. It keeps a colorMap in which logical
 * index i sits at slot (i+offset) % casecade, and it sends the whole map to the controller after
 * each change. Static colors are written at once. Running, breathing and flashing effects each run
 * on a new LEDTimer thread that loops until it is interrupted or until the shared keepRunning flag
 * is cleared. setColorByMode is the switch point: it clears the flag and interrupts the current
 * LEDTimer before it starts the next effect, which ends the previous animation thread.
 */
package valtatix.device;

import java.awt.Color;
import java.util.Arrays;

import valtatix.util.Logger;

public class LED {
	/*Static Variable*/
	public static final int FORWARD = 0;
	public static final int BACKWARD = 1;
	public static final int INWARD = 2; 
	public static final int OUTWARD = 3;
	
	/**
	 * Tick length in ms of the hold loops in the breathing effects; initLast is counted down in
	 * steps of this size.
	 */
	private final static int smallnap = 10;
	
	private LEDController controller;
	/**
	 * Number of LEDs in the chain and the length of colorMap; every index is reduced modulo this.
	 */
	private int casecade;
	/**
	 * Rotation added to every logical index; setOffset keeps it in 0..casecade-1.
	 */
	private int offset;
	private Color colorMap[];
	
	/**
	 * Shared by the caller and the animation threads: it is cleared to stop an effect, and each
	 * new animation loop sets it true again.
	 */
	private boolean keepRunning = false;
	/**
	 * The latest animation thread; it is null until the first animated effect starts.
	 */
	private Thread LEDTimer;	
	
	/*Constructor */
	public LED(LEDController controller){
		// The one-argument form drives a single LED.
		this(controller, 1);
		Logger.writeln("Init LED Controller");
	}
	public LED(LEDController controller, int casecade){
		this.controller = controller;
		this.casecade = casecade;
		this.offset = 0;
		// Every LED starts black, and the map is sent to the controller at once, so the hardware
		// matches colorMap from construction.
		colorMap = new Color[casecade];
		for(int i=0; i<casecade; i++)
			colorMap[i] = Color.BLACK;
		controller.setColor(colorMap);
	}
	/*Method*/
	
	public Color getColorAt(int id){return colorMap[(id+offset) % casecade];}

	public void setBrightness(double brightness) {
		
	}
	public void setBrightnessAt(int id, double brightness) {
		
	}
	
	/**
	 * This only clears the flag, which the animation loops and setDemoMode test between steps. The
	 * thread is not interrupted, so a sleeping loop finishes its current delay first.
	 */
	public void setColorStop(){keepRunning = false;	}

	/**
	 * Blocks the calling thread and repeats: off for 50 ms, green for 8 s, off, orange for 3 s,
	 * off, then the blue/white running light for 12 s. An interrupt during a sleep is ignored and
	 * the cycle goes on.
	 */
	public void setDemoMode(){
		Logger.writeln(">>>>>>>>Entering LED Demo Mode<<<<<<<<<<<");
        Color Charge0 = new Color(0, 0, 255);
        Color Charge1 = new Color(255, 255, 255);
        Color UIOrange0 = new Color(230,92,0);
        Color UIOrange1 = new Color(204,82,0);
        Color UIOrange2 = new Color(179, 71, 0);
        Color UIOrange3 = new Color(153, 61, 0);
        Color UIOrange4 = new Color(102, 41, 0);
        Color UIOrange5 = new Color(77, 31, 0);
        Color UIOrange6 = new Color(51, 20, 0);
        Color UIOrange7 = new Color(26, 10, 0);
        Color UIOrange8 = new Color(0, 0, 0);
        // With delay 50 the 100-tick running cycle lasts 5 s: white enters for ticks 1..9, blue
        // for ticks 10..49, then the strip holds.
        LEDMode charging = new LEDMode(LEDMode.LEDEffect.Running, new Color[]{Charge0,Charge1,Charge0}, 50);
        LEDMode breathing = new LEDMode(LEDMode.LEDEffect.Breathing, new Color[]{UIOrange0,UIOrange1, UIOrange2, UIOrange3, UIOrange4, UIOrange5, UIOrange6, UIOrange7, UIOrange8}, 2000, 15);
        LEDMode OffMode = new LEDMode(new Color( 0, 0, 0));
        LEDMode GreenMode = new LEDMode(Color.green);
        LEDMode LRadiuslightMode = new LEDMode(UIOrange0);

        keepRunning = true;
        while (keepRunning) {
        try {
        	setColorByMode(OffMode);
            Thread.sleep(50);
            setColorByMode(GreenMode);
            Thread.sleep(8000);
            setColorByMode(OffMode);
            Thread.sleep(50);
            setColorByMode(LRadiuslightMode);
            Thread.sleep(3000);
            setColorByMode(OffMode);
            Thread.sleep(50);
            setColorByMode(charging);
            Thread.sleep(12000);
        } catch (InterruptedException e) {}
    }
	}
	
	/**
	 * Applies m by its mode. Static fills every LED with colorList[0] and Running uses the first
	 * three colors. Flashing and Breathing hold colorList[0] as the initial color and cycle
	 * through the rest. LEDMode pads the lists so that these indexes exist for Running and
	 * Breathing.
	 */
	public void setColorByMode(LEDMode m){
		Logger.writeln("setColorByMode:"+m.mode);
		keepRunning = false;
		try{
			// Before any animation has started LEDTimer is null, so this call throws and the catch
			// only logs it. Otherwise the interrupt wakes the old thread from its sleep, and the
			// thread returns.
			LEDTimer.interrupt();
		}
		catch (Exception e)
		{Logger.writeln("Fail to stop led:"+e.getMessage());}
		switch(m.mode){
		case Static:
			setColor(m.colorList[0]);
			break;
		case Running:
			setRunningColor(m.colorList[0],m.colorList[1],m.colorList[2], m.delay);
			break;
		case Flashing:
			Color[] flashColor = Arrays.copyOfRange(m.colorList, 1, m.colorList.length);
			setFlashingColor(m.colorList[0], flashColor, m.initLast, m.delay);
			break;		
		case Breathing:
			// The rest is passed as an array, so the color-list variant is called, not the HSB
			// brightness one.
			Color[] flashColor2 = Arrays.copyOfRange(m.colorList, 1, m.colorList.length);
			setBreathingColor(m.colorList[0], flashColor2, m.initLast, m.delay);
			break;		
		}
	}
	
	public void setColor(Color c) {
		// Every slot is overwritten, so any shifted pattern is lost.
		for(int i=0; i<casecade; i++) colorMap[i] = c;
		controller.setColor(colorMap);
	}
	public void setColorDirectRGB(Color c) {
		for(int i=0; i<casecade; i++) colorMap[i] = c;
		controller.setColorDirectRGB(colorMap);
	}
	
	public void setRunningColor(Color c1, Color c2, Color c3, final long delay) {
		// Fills the strip with c1, then counts a tick i from 1 to 100, one tick every delay ms.
		// Ticks 1..9 shift c2 in at the last position and ticks 10..49 shift c3. Ticks 50..99
		// hold, and tick 100 resets i to 0 with no shift.
		LEDTimer = new Thread(new Runnable() {
			
		     public void run() {
				Logger.writeln("Running");
				try {
					setColor(c1);
					int i = 0;
					// Set from inside the thread, after setColorByMode cleared it, so the loop
					// runs until the next clear or interrupt.
					keepRunning = true;
					while (keepRunning) {
						i++;
						switch (i) {
						default:
							if (i < 50)
								shift(LED.BACKWARD, c3);
							break;
						// i is incremented before the switch, so case 0 is never matched, and the
						// first tick after a reset is 1.
						case 0:
						case 1:
						case 2:
						case 3:
						case 4:
						case 5:
						case 6:
						case 7:
						case 8:
						case 9:
							shift(LED.BACKWARD, c2);
							break;
						case 100:
							i = 0;
							break;
						}
						Thread.sleep(delay);
					}
				} catch (InterruptedException e) {
				}
		     }
		});
		LEDTimer.start();
	}
	
	/**
	 * Keeps the hue and saturation of breathing and steps the brightness between 0 and 1 in 50 steps.
	 */
	public void setBreathingColor(final Color initial, final Color breathing, final int initLast, final int breathDelay) {
		final int hueStart = 0;
		final int hueEnd = 50;
		float hsbColor[]={0,0,0};
		// Only the hue and saturation of breathing are used; its own brightness is dropped.
		Color.RGBtoHSB(breathing.getRed(), breathing.getGreen(), breathing.getBlue(), hsbColor); 
		
		LEDTimer = new Thread(new Runnable() { 
		     public void run() {
		     	Logger.writeln("Breathing");
			     int napCount=initLast;
			     try {
			    	 Logger.writeln("Breathing Color"+initial.toString());
			    	 setColor(initial);     	
			    	 // Holds initial for about initLast ms in naps of 10 ms; initLast 2000 gives
			    	 // 201 naps. This hold only runs if keepRunning is already true, because this
			    	 // variant sets the flag only after the hold.
			    	 while(keepRunning&&napCount>=0) {
						napCount -=smallnap;
						Thread.sleep(smallnap);		     	    	 
			    	 }
			     }
			     catch (InterruptedException e) {
			    	 Logger.writeln("Breathing Color:nap error"+e.getMessage());
			    	 return;
			     }
			     	
			     	keepRunning = true;
			     	int i = hueStart;
			     	int direction = 1;
			 		while(keepRunning) {
			 			try{
				 			i+=direction;
				 			// i goes 1..50, then 49..0, then back up, turning at both ends;
				 			// brightness is i/50, so both 0 and 1 are reached.
				 			if(i>=hueEnd||i<=hueStart) direction *=-1;	
				 			Color tunedColor = new Color(Color.HSBtoRGB(hsbColor[0], hsbColor[1], (float) i/hueEnd)); 				 		
				 			Logger.writeln("Breathing Color:"+i+"|"+tunedColor.toString());
				 			setColorDirectRGB(tunedColor);
				 			Thread.sleep(breathDelay);
			 			}
			 			catch (InterruptedException e) {
			 				// setColorByMode interrupts the animation it replaces.
			 				return;
			 			}
			 		}
			     }
			});
		LEDTimer.start();
	}	
	public void setBreathingColor(final Color initial, final Color[] breathing, final int initLast, final int breathDelay) {
		LEDTimer = new Thread(new Runnable() { 
		     public void run() {
		     	Logger.writeln("Breathing");
		     	// The flag is set before the hold, so the initial color is held for the full
		     	// initLast.
		     	keepRunning = true;
			     int napCount=initLast;
			     try {
			    	 Logger.writeln("Breathing Color"+initial.toString());
			    	 setColor(initial);     	
			    	 while(keepRunning&&napCount>=0) {
						napCount -=smallnap;
						Thread.sleep(smallnap);		     	    	 
			    	 }
			     }
			     catch (InterruptedException e) {
			    	 Logger.writeln("Breathing Color:nap error"+e.getMessage());
			    	 return;
			     }
			     	
			     	int i = 0;
			     	int direction = 1;
			 		while(keepRunning) {
			 			try{
				 			i=(i+direction)%breathing.length;
				 			// With n colors the index shows 1..n-1, then runs back to 0 and
				 			// repeats (a single color stays at 0). In the demo n is 8, giving 1..7,
				 			// 6..0, 1..
				 			if(i==0||i==breathing.length-1) direction *=-1;				 			
				 			Logger.writeln("Breathing Color:"+i+"|"+breathing[i]);
				 			setColorDirectRGB(breathing[i]);
				 			Thread.sleep(breathDelay);
			 			}
			 			catch (InterruptedException e) {
			 				return;
			 			}
			 		}
			     }
			});
		LEDTimer.start();
	}	
	/**
	 * Holds initial for initLast ms in one sleep, then cycles through the flash colors. An
	 * interrupt in either phase is logged and ends the thread.
	 */
	public void setFlashingColor(final Color initial, final Color[] flashing, final long initLast, final long flashDelay) {
		LEDTimer = new Thread(new Runnable() { 
		     public void run() {
		     	Logger.writeln("Flashing");
			     try {
			    	 Logger.writeln("Flashing:Init Color"+initial.toString());
			    	 setColor(initial);
			    	 Thread.sleep(initLast);
			     }
			     catch (InterruptedException e) {
			    	 Logger.writeln("Flashing:Init Color:sleep error"+e.getMessage());
			    	 return;
			     }
			     Logger.writeln("Flashing:Flash Color:Keep Running?"+keepRunning);
			     	// Set after the hold, so a setColorStop during the hold does not prevent the
			     	// flashing.
			     	keepRunning = true;
			     	int i = 0;
			 		while(keepRunning&&flashing.length>0) {
			 			try{
				 			// The flash colors show in turn, each for flashDelay ms, and start
				 			// again after the last; with none, the initial color stays.
				 			Color fc = flashing[i]; 
				 			Logger.writeln("Flashing:Flash Color"+fc.toString());
				 			setColorDirectRGB(fc);
				 			i=(i+1)%flashing.length;
				 			Thread.sleep(flashDelay);
			 			}
			 			catch (InterruptedException e) {
			 				Logger.writeln("Flashing:Flash Color:sleep error"+e.getMessage());
			 				return;
			 			}
			 		}
			     }
			});
		LEDTimer.start();
	}	
	
	/**
	 * id is a logical index; only that slot changes, but the whole map is sent again.
	 */
	public void setColorAt(int id, Color c){
		this.colorMap[(id+offset) % casecade] = c;
		controller.setColor(colorMap);
	}
	public void setEnable(boolean isEnable) {
		
	}

	/**
	 * Brings any offset into 0..casecade-1: with 8 LEDs, -3 becomes 5 and 11 becomes 3. Only the
	 * mapping of later indexes changes; colorMap itself is not moved.
	 */
	public void setOffset(int offset)
	{
		while(offset<0)
			offset += casecade;
		this.offset = offset%casecade;
	}
	
	/**
	 * Moves the colors one logical position, writes fill into the freed slots, then sends the map.
	 * FORWARD moves colors toward higher indexes and fills 0; BACKWARD moves them toward lower
	 * indexes and fills the last. Each loop runs from the end that is overwritten first, so each
	 * source is read before it changes.
	 */
	public void shift(int direction, Color fill) {
		if (direction == FORWARD) {
			//shift
			for (int i = casecade; i>1; i--)
				colorMap[(i-1+offset) % casecade] = colorMap[(i-2+offset) % casecade];
			
			//fill
			colorMap[(0+offset) % casecade] = fill;
		}
		else if (direction == BACKWARD) {
			//shift
			for (int i = 0; i<casecade-1; i++)
				colorMap[(i+offset) % casecade] = colorMap[(i+1+offset) % casecade];
			
			//fill
			colorMap[(casecade-1+offset) % casecade] = fill;
		}
		else if (direction == INWARD) {
			//shift
			for (int i = casecade/2; i>1; i--)
				colorMap[(i-1+offset) % casecade] = colorMap[(i-2+offset) % casecade];
			// The upper half moves down toward the middle while the lower half has moved up, so
			// colors travel from both ends to the center and fill enters at both ends. With 6
			// LEDs, slots 1..2 take 0..1 and slots 3..4 take 4..5.
			for (int i = casecade/2; i<casecade-1; i++)
				colorMap[(i+offset) % casecade] = colorMap[(i+1+offset) % casecade];
			
			//fill
			colorMap[(0+offset) % casecade] = fill;
			colorMap[(casecade-1+offset) % casecade] = fill;
		}
		else if (direction == OUTWARD) {
			//shift
			for (int i = 0; i<casecade/2-1; i++)
				colorMap[(i+offset) % casecade] = colorMap[(i+1+offset) % casecade];
			// The lower half moves toward 0 and the upper half toward the end. With 6 LEDs, slots
			// 0..1 take 1..2 and slots 3..5 take 2..4, and fill enters at the middle slots 2 and
			// 3.
			for (int i = casecade; i>casecade/2; i--)
				colorMap[(i-1+offset) % casecade] = colorMap[(i-2+offset) % casecade];
	
			//fill
			colorMap[(casecade/2-1+offset) % casecade] = fill;
			colorMap[(casecade/2+offset) % casecade] = fill;
		}
		controller.setColor(colorMap);
	}
	public int getLength(){return casecade;}
	/**
	 * Uses the same tick pattern as setRunningColor, but it is stopped through its own volatile
	 * exit flag via stop(). An interrupt is only logged, and the loop carries on.
	 */
	class RunningLightThread implements Runnable {
	    private volatile boolean exit = false;
	    private volatile Color c1 = null;
	    private volatile Color c2 = null;
	    private volatile Color c3 = null;
	    private volatile long delay = 5;
	    public RunningLightThread() {}
	    public RunningLightThread(Color c1, Color c2, Color c3, long delay) {
	    	this.c1 = c1;
	    	this.c2 = c2;
	    	this.c3 = c3;
	    	this.delay = delay;
	    }
	    public void run() {
	    	Logger.writeln("LED Show Time>>>");
	    	setColor(c1);
	    	int i = 0;
	        while (!exit) {
	        	Logger.writeln("LED Show Time Loop"+i);
	        	try {
	        		i++;
	        		switch (i) {
	        		default:
	        			if (i < 50)
	        				shift(LED.BACKWARD, c3);
	        				break;
			 		case 0:
			 		case 1:
			 		case 2:
			 		case 3:
			 		case 4:
			 		case 5:
			 		case 6:
			 		case 7:
			 		case 8:
			 		case 9:
	        			shift(LED.BACKWARD, c2);
			 			break;
	        		case 100:
	        			i = 0;
	        			break;
	        		}
					Thread.sleep(this.delay);
				} catch (InterruptedException e) {
					Logger.writeln("LED Show Time Loop"+e.getMessage());
				}
	            } 
	    	}
	    public void stop() {
	    	exit = true;
	    }
	    
	}	
}
