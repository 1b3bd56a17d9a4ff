/*
 * Wraps a JOptionPane in a dialog with a one-shot Swing timer that disposes it after the timeout.
 * getValue then reports which button closed it, if any.
 */
package valtatix.gui;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.Timer;

/**
 * Modal dialog showing a component or a message with OK and Cancel. Constructing it shows the
 * dialog and returns once it is closed, either by a button or after the timeout.
 */
public class TimedDialog
{
	private JOptionPane pane;

	/**
	 * timeout is in milliseconds.
	 */
	public TimedDialog(Component parent, String title, Object comp, int timeout)
	{
		pane = new JOptionPane(comp, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
		// createDialog returns a modal dialog, so setVisible below returns only once the dialog is
		// hidden or disposed.
		JDialog dialog = pane.createDialog(parent, title);

		// Closing on time-out leaves the pane without a chosen option.
		Timer timer = new Timer(timeout, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				dialog.dispose();
			}
		});
		// Without this, the timer would fire again every timeout milliseconds.
		timer.setRepeats(false);
		timer.start();
		// blocks until a button is pressed or the timer closes the dialog
		dialog.setVisible(true);
		// Stopped so a late tick does nothing after a button has already closed the dialog.
		timer.stop();
		dialog.dispose();
	}

	/**
	 * "0" for OK, "2" for Cancel and "-1" when the dialog timed out or was closed.
	 */
	public String getValue()
	{
		// An Integer after a button press. Anything else, such as null, is reported as closed.
		Object value = pane.getValue();
		if (value instanceof Integer) {
			return value.toString();
		}
		return String.valueOf(JOptionPane.CLOSED_OPTION);
	}
}
