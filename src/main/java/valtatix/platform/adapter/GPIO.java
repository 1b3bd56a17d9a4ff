/*
 * Wraps one Raspberry Pi GPIO pin through Pi4J when the os.name property is exactly "Linux", and
 * otherwise emulates it with a Swing dialog holding an LED image and a LOW/HIGH toggle button. One
 * constructor provisions an input with a pull resistor and the other an output with a starting
 * level. A single stored ActionListener receives pin changes, relayed either from the Pi4J
 * state-change listener or from the toggle. isHigh and isLow read the hardware or the toggle and
 * flip the result when the mode is not NORMAL. setState drives outputs, or on real hardware
 * switches the pull resistor of inputs.
 */
package valtatix.platform.adapter;

import com.pi4j.io.gpio.GpioFactory;
import com.pi4j.io.gpio.GpioPin;
import com.pi4j.io.gpio.GpioPinDigital;
import com.pi4j.io.gpio.GpioPinDigitalOutput;
import com.pi4j.io.gpio.Pin;
import com.pi4j.io.gpio.PinPullResistance;
import com.pi4j.io.gpio.PinState;
import com.pi4j.io.gpio.RaspiPin;
import com.pi4j.io.gpio.event.GpioPinDigitalStateChangeEvent;
import com.pi4j.io.gpio.event.GpioPinListenerDigital;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

public class GPIO {
	
	/**
	 * Values for setMode; any mode other than NORMAL makes isHigh and isLow return the inverted
	 * reading.
	 */
	public final static int NORMAL = 0;
	public final static int INVERTED = 1;
	
	public final static int INPUT = 0;
	public final static int OUTPUT = 1;
	
	/**
	 * These integer codes line up with the indexes of pullMap and stateMap: 0 is off or LOW, 1 is
	 * pull-down or HIGH, 2 is pull-up.
	 */
	public final static int NO_PULL = 0;
	public final static int PULL_DOWN = 1;
	public final static int PULL_UP = 2;
	
	public final static int LOW = 0;
	public final static int HIGH = 1;
	
	public enum PullMode {NO_PULL, PULL_DOWN, PULL_UP}
	public enum State {LOW, HIGH}
	
	/**
	 * Indexed by the pin number passed to the constructors, so valid numbers are 0 to 31; anything
	 * else throws ArrayIndexOutOfBoundsException on the hardware path.
	 */
	private static final Pin[] pinMap = new Pin[] {
	        RaspiPin.GPIO_00, RaspiPin.GPIO_01,
	        RaspiPin.GPIO_02, RaspiPin.GPIO_03,
	        RaspiPin.GPIO_04, RaspiPin.GPIO_05,
	        RaspiPin.GPIO_06, RaspiPin.GPIO_07,
	        RaspiPin.GPIO_08, RaspiPin.GPIO_09,
	        RaspiPin.GPIO_10, RaspiPin.GPIO_11,
	        RaspiPin.GPIO_12, RaspiPin.GPIO_13,
	        RaspiPin.GPIO_14, RaspiPin.GPIO_15,
	        RaspiPin.GPIO_16, RaspiPin.GPIO_17,
	        RaspiPin.GPIO_18, RaspiPin.GPIO_19,
	        RaspiPin.GPIO_20, RaspiPin.GPIO_21,
	        RaspiPin.GPIO_22, RaspiPin.GPIO_23,
	        RaspiPin.GPIO_24, RaspiPin.GPIO_25,
	        RaspiPin.GPIO_26, RaspiPin.GPIO_27,
	        RaspiPin.GPIO_28, RaspiPin.GPIO_29,
	        RaspiPin.GPIO_30, RaspiPin.GPIO_31
	};
	
	private static final PinPullResistance[] pullMap = new PinPullResistance[] {
		PinPullResistance.OFF,
		PinPullResistance.PULL_DOWN,
		PinPullResistance.PULL_UP
	};
	/**
	 * setState indexes this with its argument, so on real output pins only 0 and 1 are accepted.
	 */
	private static final PinState[] stateMap = new PinState[] {
		PinState.LOW,
		PinState.HIGH
	};
	
	private boolean isEmulate;
	private JPanel panel;
	private JToggleButton tb;

	/**
	 * The input constructor never assigns this on the emulated path, so it keeps its default 0,
	 * which equals INPUT.
	 */
	private int direction; // input/output
	private int mode;
	private GpioPin pin;
	private ActionListener listener;
	private GpioPinListenerDigital gpioListener;

	private long eventTime;
	
	public GPIO(int number, PullMode pull) {
		
		switch (System.getProperty("os.name")) {
		
			case "Linux":
				mode = NORMAL;
				isEmulate = false;
				direction = INPUT;
				eventTime = 0;
				
				// Fires on every state change the pin reports and forwards a new ActionEvent with
				// this GPIO as source and an empty command. It reads the listener field at event
				// time, so later add or remove calls take effect without re-registering.
				gpioListener = new GpioPinListenerDigital() {
		        
					@Override
					public void handleGpioPinDigitalStateChangeEvent(GpioPinDigitalStateChangeEvent event) {
		           if (listener != null)
		        	   listener.actionPerformed(new ActionEvent(GPIO.this, 0, ""));
					}
		
		      };
		
				if (pull == PullMode.NO_PULL)
			    pin = GpioFactory.getInstance().provisionDigitalInputPin(pinMap[number], PinPullResistance.OFF);
				else if (pull == PullMode.PULL_DOWN)
		      pin = GpioFactory.getInstance().provisionDigitalInputPin(pinMap[number], PinPullResistance.PULL_DOWN);
		    else
		    	pin = GpioFactory.getInstance().provisionDigitalInputPin(pinMap[number], PinPullResistance.PULL_UP);
				return;
				
			default:
				isEmulate = true;
				// The title "GPIO" plus the pin number is what getName later returns in emulation.
				JDialog dialog = new JDialog(new JFrame(), "GPIO"+number);
				JLabel label = new JLabel(new ImageIcon("resources/green-led-off.png"));
				label.setAlignmentX(Component.CENTER_ALIGNMENT);
				
				// The toggle starts unselected and reads as LOW; its own listener only keeps the
				// label text in step with the selection.
				tb = new JToggleButton("LOW");
				
				tb.addActionListener(new ActionListener() {
					
					@Override
					public void actionPerformed(ActionEvent e) {
						
						JToggleButton tb = (JToggleButton)e.getSource();
						tb.setText(tb.isSelected() ? "HIGH" : "LOW");
					}
				});
				
				tb.setAlignmentX(Component.CENTER_ALIGNMENT);
				
				// On this path direction is still INPUT, so the toggle stays enabled and the user
				// can drive the emulated input.
				if (direction == OUTPUT)
					tb.setEnabled(false);
				
				panel = new JPanel();
				panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
				// The order matters: the label is component 0 and the toggle is component 1, and
				// isHigh, isLow and setState fetch them by those indexes.
				panel.add(label);
				panel.add(tb);
				
				dialog.add(panel);
				dialog.pack();
				dialog.setVisible(true);
				Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
				// Lays dialogs out eight per row from the right edge of the screen. For pin 10 on
				// a screen 1920 wide with a dialog 100 by 80, x = 1920 - (8 - 2) * 100 = 1320 and
				// y = 1 * 80 = 80, while pin 7 lands at x = 1820, flush right in row 0.
				dialog.setLocation(d.width - (8 - number % 8) * dialog.getWidth() , ((number/8) * dialog.getHeight()));
				
				return;
		}
	}

	/**
	 * On hardware the initial state sets the first output level. In emulation it is ignored: the
	 * LED starts off, and the toggle is disabled because direction is OUTPUT, so only setState
	 * changes what is shown.
	 */
	public GPIO(int number, State initialState) {

		switch (System.getProperty("os.name")) {
		
		case "Linux":
			mode = NORMAL;
			isEmulate = false;
			direction = OUTPUT;
			
			if (initialState == State.LOW)
		    pin = GpioFactory.getInstance().provisionDigitalOutputPin(pinMap[number], PinState.LOW);
			else
		    pin = GpioFactory.getInstance().provisionDigitalOutputPin(pinMap[number], PinState.HIGH);
			return;
			
		default:
			direction = OUTPUT;
			isEmulate = true;
			JDialog dialog = new JDialog(new JFrame(), "GPIO"+number);
			JLabel label = new JLabel(new ImageIcon("resources/green-led-off.png"));
			label.setAlignmentX(Component.CENTER_ALIGNMENT);
			
			tb = new JToggleButton("LOW");
			
			tb.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					
					JToggleButton tb = (JToggleButton)e.getSource();
					tb.setText(tb.isSelected() ? "HIGH" : "LOW");
				}
			});
			
			tb.setAlignmentX(Component.CENTER_ALIGNMENT);
			
			if (direction == OUTPUT)
				tb.setEnabled(false);
			
			panel = new JPanel();
			panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
			panel.add(label);
			panel.add(tb);
			
			dialog.add(panel);
			dialog.pack();
			dialog.setVisible(true);
			Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
			dialog.setLocation(d.width - (8 - number % 8) * dialog.getWidth() , ((number/8) * dialog.getHeight()));
			
			return;
		}
		
	}
	
	/**
	 * Keeps one listener, replacing any earlier one. In emulation each call adds one more relay to
	 * the toggle, and every relay calls whichever listener is current; on hardware it attaches the
	 * Pi4J listener built in the input constructor.
	 */
	public void addActionListener(ActionListener l) {
		
		this.listener = l;
		
		if (isEmulate) {
			
			tb.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					
					if (listener != null)
						listener.actionPerformed(new ActionEvent(GPIO.this, 0, e.getActionCommand()));
				}
			});
		} else {

			pin.addListener(gpioListener);
		}
	}
	
	/**
	 * In emulation the toggle's selection is the pin level. Example: the toggle is selected and
	 * the mode is INVERTED, so this returns false.
	 */
	public boolean isHigh() {
		
		boolean state = false;
		
		if (isEmulate) {
			JToggleButton btn = (JToggleButton)panel.getComponent(1);
			state = btn.isSelected();
		} else {
			state = ((GpioPinDigital)pin).isHigh();
		}
		
		if (mode == NORMAL)
			return state;
		else
			return !state;
	}
	
	/**
	 * Computed separately from isHigh, but yields its opposite for the same reading and mode.
	 */
	public boolean isLow() {
		
		boolean state = false;
		
		if (isEmulate) {
			JToggleButton btn = (JToggleButton)panel.getComponent(1);
			state = !btn.isSelected();
		} else {
			state = ((GpioPinDigital)pin).isLow();
		}
		
		if (mode == NORMAL)
			return state;
		else
			return !state;
	}

	/**
	 * Ignores its argument and clears the one stored listener. On hardware it also detaches the
	 * Pi4J listener; in emulation the relays stay on the toggle but find the listener null.
	 */
	public void removeActionListener(ActionListener l) {
		
		this.listener = null;
		
		if (!isEmulate)
		pin.removeListener(this.gpioListener);
	}
	
	public void setMode(int mode) {
		
		this.mode = mode;
	}
	
	/**
	 * On an output, 1 means high or LED on. In emulation any other value shows the LED off, while
	 * on hardware the value indexes stateMap. On an input, hardware gets pull-up for 1 and
	 * pull-down otherwise, and emulation does nothing. The inversion mode is not applied here.
	 */
	public void setState(int state) {
		
		if (direction == OUTPUT) {
		
			if (isEmulate) {
				JLabel label = (JLabel)panel.getComponent(0);
				try {
					// If the image cannot be read, the stack trace is printed and the previous
					// icon stays.
					label.setIcon(new ImageIcon(ImageIO.read(new File( (state == 1) ? "resources/green-led-on.png" : "resources/green-led-off.png"))));
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
		    ((GpioPinDigitalOutput)pin).setState(stateMap[state]);
			}
			
		} else { // pull-up/down
			
			if (!isEmulate) {
				if (state == 1)
					pin.setPullResistance(PinPullResistance.PULL_UP);
				else
					pin.setPullResistance(PinPullResistance.PULL_DOWN);
			}
		}
	}

	/**
	 * In emulation it climbs from the panel through content pane, layered pane and root pane to
	 * the JDialog, and returns its title.
	 */
	public String getName() {
		
		if (isEmulate) {
			return ((JDialog)panel.getParent().getParent().getParent().getParent()).getTitle();
		} else {
			return pin.getName();
		}
	}

	/**
	 * Unlike removeActionListener, this leaves the Pi4J listener attached; events still arrive but
	 * are dropped by the null check.
	 */
	public void removeListener() {
		listener = null;
	}
}
