/*
 * Shows a small Swing dialog that stands in for an electric vehicle, with two rows of radio
 * buttons: pilot states (-12, A to D) and proximity currents (Unplugged to 63/70A). Callers attach
 * one ActionListener per row and react to whichever button fires. The dialog is built, packed and
 * shown inside the constructor, so no further call is needed to display it.
 */
package valtatix.platform.adapter;

import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class EVEmulator extends JDialog {

	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Package-private so code in the same package can read which button is selected, for example
	 * by comparing an event source against these fields.
	 */
	JRadioButton stateN, stateA, stateB, stateC, stateD;
	JRadioButton currentA, currentB, currentC, currentD, currentE;
	
	public EVEmulator(Point location) {
		// The dialog gets a fresh, never-shown JFrame as its owner instead of a caller-supplied
		// window.
		super(new JFrame(), "EV Emulator");
		
		this.getContentPane().setLayout(new BoxLayout(this.getContentPane(), BoxLayout.Y_AXIS));
		
		
		// pilot options
		stateN = new JRadioButton("-12");
		// Selected before any listener exists, so this starting state fires no event; listeners
		// must assume -12 and Unplugged until the user changes them.
		stateN.setSelected(true);
		stateA = new JRadioButton("A");
		stateB = new JRadioButton("B");
		stateC = new JRadioButton("C");
		stateD = new JRadioButton("D");
		
		// The ButtonGroup keeps exactly one pilot state selected; choosing one deselects the
		// others.
		ButtonGroup bg = new ButtonGroup();
		bg.add(stateN);
		bg.add(stateA);
		bg.add(stateB);
		bg.add(stateC);
		bg.add(stateD);
		// GridLayout(1, 0) means one row with as many columns as buttons added, so all five sit
		// side by side.
		JPanel radioPanel = new JPanel(new GridLayout(1, 0));
		radioPanel.add(stateN);
		radioPanel.add(stateA);
		radioPanel.add(stateB);
		radioPanel.add(stateC);
		radioPanel.add(stateD);
		
		
		getContentPane().add(radioPanel);
		
		// proximity options
		currentA = new JRadioButton("Unplugged");
		currentA.setSelected(true);
		currentB = new JRadioButton("13A");
		currentC = new JRadioButton("20A");
		currentD = new JRadioButton("32A");
		currentE = new JRadioButton("63/70A");
		
		// A second, separate group, so the proximity selection is independent of the pilot
		// selection.
		bg = new ButtonGroup();
		bg.add(currentA);
		bg.add(currentB);
		bg.add(currentC);
		bg.add(currentD);
		bg.add(currentE);
		radioPanel = new JPanel(new GridLayout(1, 0));
		radioPanel.add(currentA);
		radioPanel.add(currentB);
		radioPanel.add(currentC);
		radioPanel.add(currentD);
		radioPanel.add(currentE);
		
		getContentPane().add(radioPanel);
		
		pack();
		setVisible(true);
		// The location is applied after setVisible, so the dialog may briefly appear at its
		// default spot before moving.
		setLocation(location);
	}
	
	/**
	 * The same listener is added to all five pilot buttons, so it must inspect the event source to
	 * tell which state was chosen.
	 */
	public void addPilotListener(ActionListener listener) {
		stateN.addActionListener(listener);
		stateA.addActionListener(listener);
		stateB.addActionListener(listener);
		stateC.addActionListener(listener);
		stateD.addActionListener(listener);
	}
	
	/**
	 * Mirrors addPilotListener for the five proximity buttons; calling either method twice adds
	 * the listener twice.
	 */
	public void addProximityListener(ActionListener listener) {
		currentA.addActionListener(listener);
		currentB.addActionListener(listener);
		currentC.addActionListener(listener);
		currentD.addActionListener(listener);
		currentE.addActionListener(listener);
	}
}
