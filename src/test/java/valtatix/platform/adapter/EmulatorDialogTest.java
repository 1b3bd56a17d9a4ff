/*
 * Drives the Swing windows that emulate hardware: the EV emulator's pilot and proximity buttons, a
 * serial adapter's emulate dialog and a GPIO pin's LED dialog. Each component is built on the
 * event thread with invokeAndWait. The statically imported Screens helpers then find components
 * and click them by text or type. One-element arrays carry the built objects out of the lambdas.
 */
package valtatix.platform.adapter;

import static org.junit.Assert.*;
import static valtatix.gui.Screens.*;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class EmulatorDialogTest {
	@Test
	public void evEmulator() throws Exception {
		List<String> pilot = new ArrayList<>(), proximity = new ArrayList<>();
		EVEmulator[] ev = new EVEmulator[1];
		SwingUtilities.invokeAndWait(() -> {
			ev[0] = new EVEmulator(new Point(0, 0));
			ev[0].addPilotListener(e -> pilot.add(((AbstractButton) e.getSource()).getText()));
			ev[0].addProximityListener(e -> proximity.add(((AbstractButton) e.getSource()).getText()));
		});
		click(ev[0], "B");
		click(ev[0], "32A");
		assertEquals("[B]", pilot.toString());
		assertEquals("[32A]", proximity.toString());
		// A click on B must not leave the -12 pilot button selected.
		assertFalse(find(ev[0], AbstractButton.class, "-12").isSelected());
	}

	@Test
	public void serialEmulateDialog() throws Exception {
		List<String> got = new ArrayList<>();
		SerialAdapter[] sa = new SerialAdapter[1];
		// With the third argument true, the adapter shows a dialog titled with port and baud rate,
		// and the test finds it by that title.
		SwingUtilities.invokeAndWait(() -> sa[0] = new SerialAdapter("COM9", 9600, true));
		sa[0].addDataEventListener(e -> got.add(new String(e.getData())));
		JTextField tx = find(dialog("COM9 @ 9600"), JTextField.class, null);
		SwingUtilities.invokeAndWait(() -> tx.setText("$$ATMPT002EX"));
		// Send hands the field's text to the data listeners as received data; the listener was
		// registered before the click, so it hears it.
		click(sa[0], "Send");
		assertEquals("[$$ATMPT002EX]", got.toString());
		// Bytes written to the adapter are shown in the dialog's text area.
		sa[0].write("$$ATMPT003EX".getBytes());
		assertEquals("$$ATMPT003EX", find(sa[0], JTextArea.class, null).getText());
	}

	@Test
	public void gpioEmulateDialogArt() throws Exception {
		SwingUtilities.invokeAndWait(() -> new JLabel("LOW").getPreferredSize()); // fonts load for this OS first
		String os = System.getProperty("os.name");
		System.setProperty("os.name", "Emulated"); // any name but Linux gives the emulate dialog
		try {
			GPIO[] g = new GPIO[1];
			SwingUtilities.invokeAndWait(() -> g[0] = new GPIO(3, GPIO.State.LOW));
			JLabel led = find(dialog("GPIO3"), JLabel.class, null);
			Icon off = led.getIcon();
			assertEquals(16, off.getIconWidth());
			// Driving the pin high swaps the LED label to a different icon object of the same
			// 16-pixel width.
			g[0].setState(1);
			assertNotSame(off, led.getIcon());
			assertEquals(16, led.getIcon().getIconWidth());
		} finally {
			// Restored in finally so that later code reading os.name sees the real system again,
			// even after a failed assert.
			System.setProperty("os.name", os);
		}
	}
}
