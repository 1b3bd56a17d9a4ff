/*
 * Builds a fixed 400x600 keypad panel: a password field above a 3x4 grid of 80 px buttons for the
 * digits 0-9, "<" and "X". Each button's action command is its label. actionPerformed rebuilds the
 * field text on every press, and getPassword returns the current text as a new String.
 */
package valtatix.gui;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

public class PasswordPanel extends JPanel implements ActionListener
{
	/**
	 * The field is public, so outside code can read or replace its text directly.
	 */
	public JPasswordField password;

	public PasswordPanel(int size)
	{
		setLayout(null);
		// Null layout with a fixed preferred size, so each child is placed only by its setBounds.
		setPreferredSize(new Dimension(400, 600));

		password = new JPasswordField();
		password.setBounds(50, 50, 300, 30);
		add(password);

		JButton key;
		// size is the pixel font size of each key label, passed through to StyledText.
		key = new JButton(StyledText.format("1", StyledText.Alignment.Center, StyledText.Style.Bold, size));
		key.setActionCommand("1");
		// Keys sit in columns at x 50, 160 and 270 and rows at y 100, 210, 320 and 430: a 110 px
		// pitch that leaves 30 px gaps.
		key.setBounds(50, 100, 80, 80);
		key.addActionListener(this);
		add(key);

		key = new JButton(StyledText.format("2", StyledText.Alignment.Center, StyledText.Style.Bold, size));
		key.setActionCommand("2");
		key.setBounds(160, 100, 80, 80);
		key.addActionListener(this);
		add(key);

		key = new JButton(StyledText.format("3", StyledText.Alignment.Center, StyledText.Style.Bold, size));
		key.setActionCommand("3");
		key.setBounds(270, 100, 80, 80);
		key.addActionListener(this);
		add(key);

		key = new JButton(StyledText.format("4", StyledText.Alignment.Center, StyledText.Style.Bold, size));
		key.setActionCommand("4");
		key.setBounds(50, 210, 80, 80);
		key.addActionListener(this);
		add(key);

		key = new JButton(StyledText.format("5", StyledText.Alignment.Center, StyledText.Style.Bold, size));
		key.setActionCommand("5");
		key.setBounds(160, 210, 80, 80);
		key.addActionListener(this);
		add(key);

		key = new JButton(StyledText.format("6", StyledText.Alignment.Center, StyledText.Style.Bold, size));
		key.setActionCommand("6");
		key.setBounds(270, 210, 80, 80);
		key.addActionListener(this);
		add(key);

		key = new JButton(StyledText.format("7", StyledText.Alignment.Center, StyledText.Style.Bold, size));
		key.setActionCommand("7");
		key.setBounds(50, 320, 80, 80);
		key.addActionListener(this);
		add(key);

		key = new JButton(StyledText.format("8", StyledText.Alignment.Center, StyledText.Style.Bold, size));
		key.setActionCommand("8");
		key.setBounds(160, 320, 80, 80);
		key.addActionListener(this);
		add(key);

		key = new JButton(StyledText.format("9", StyledText.Alignment.Center, StyledText.Style.Bold, size));
		key.setActionCommand("9");
		key.setBounds(270, 320, 80, 80);
		key.addActionListener(this);
		add(key);

		key = new JButton(StyledText.format("<", StyledText.Alignment.Center, StyledText.Style.Bold, size));
		key.setActionCommand("<");
		key.setBounds(50, 430, 80, 80);
		key.addActionListener(this);
		add(key);

		key = new JButton(StyledText.format("0", StyledText.Alignment.Center, StyledText.Style.Bold, size));
		key.setActionCommand("0");
		key.setBounds(160, 430, 80, 80);
		key.addActionListener(this);
		add(key);

		key = new JButton(StyledText.format("X", StyledText.Alignment.Center, StyledText.Style.Bold, size));
		key.setActionCommand("X");
		key.setBounds(270, 430, 80, 80);
		key.addActionListener(this);
		add(key);

		// validate lays out the children once all twelve keys have been added.
		validate();
	}

	@Override
	public void actionPerformed(ActionEvent event)
	{
		// The current text is read fresh on each press, so edits made directly in the field are
		// kept.
		String currentPassword = new String(password.getPassword());

		switch (event.getActionCommand())
		{
		case "<":
		case "X":
			// Both "<" and "X" remove one character; on an empty field nothing changes.
			if(currentPassword.length() > 0) password.setText(currentPassword.substring(0, currentPassword.length()-1));
			break;

		case "OK":
			notifyAll();
			break;

		default:
			// Any other command is appended, so "12" followed by "3" becomes "123".
			password.setText(currentPassword + event.getActionCommand());
			break;
		}

	}

	public String getPassword()
	{
		return new String(password.getPassword());
	}
}
