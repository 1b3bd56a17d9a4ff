/*
 * Builds an undecorated frame that shows a scaled foreground image, an optional overlay image and
 * overlay text, together with absolutely placed labels for a centered HTML message, debug text,
 * info text and a clock. The constructor creates and shows the frame and starts a one-second Swing
 * Timer, whose actionPerformed refreshes the clock. showImage replaces the foreground and clears
 * the overlay; paintComponent then draws the foreground, the overlay and the text, in that order.
 * When showConfirmDialog is given a JFXPanel, it keeps that panel as configPage, and updateConfig
 * later casts it to SettingPanel, so that dialog must be shown before updateConfig is called.
 */
package valtatix.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javafx.embed.swing.JFXPanel;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.Timer;

import org.json.JSONObject;

import valtatix.util.Logger;

public class ImageUI extends JPanel implements ActionListener
{
	public static Color Red = new Color(255,   0,   0);
	public static Color Orange = new Color(255,  63,   0);
	public static Color Green = new Color(  0, 255,   0);
	public static Color Blue = new Color(  0,   0, 255);

	protected static String htmlPrefix = "<html><body style='text-align: center'><span style='font-size:36px'>";
	protected static String htmlsuffix = "</span></body></html>";

	private static final long serialVersionUID = 1L;
	/**
	 * A static formatter is shared by every instance, so the time zone set in the constructor
	 * applies to all of them.
	 */
	public static final DateFormat dateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	private Font textFont = new Font("Arial", Font.PLAIN, 36);

	private BufferedImage foreground;
	private BufferedImage overlay;
	private String overlayText;
	private Point overlayTextPoint = new Point(100, 100);
	private Color overlayTextColor = Color.BLACK;

	private JLabel textMessage;
	private JLabel time;
	private JLabel info;
	private JLabel debug;
	private JFXPanel configPage;

	private Dimension size;

	private TimedDialog dialog;

	public ImageUI(Point location, Dimension size)
	{
		this.size = size;

		dateTime.setTimeZone(TimeZone.getTimeZone("GMT+8"));
		setPreferredSize(size);
		overlayText = "";

		// use blank cursor over JPanel
		setCursor(Toolkit.getDefaultToolkit().createCustomCursor(
				new BufferedImage(16, 16, BufferedImage.TYPE_4BYTE_ABGR),
				new Point(0, 0),
				"blank cursor"));


		// With a null layout, each child keeps exactly the bounds given by setBounds.
		setLayout(null);

		textMessage = new JLabel();
		textMessage.setOpaque(false);
		// The label is inset 50 px at the sides and 200 px at the top and bottom; for example, a
		// 1280x800 panel gives a 1180x400 label at (50, 200).
		textMessage.setBounds(50, 200, size.width - 100, size.height - 400);
		textMessage.setHorizontalAlignment(SwingConstants.CENTER);
		add(textMessage);

		// bottom-left
		debug = new JLabel();
		debug.setOpaque(false);
		debug.setBounds(0, size.height-24, 200, 24);
		add(debug);

		// bottom-right
		info = new JLabel();
		info.setOpaque(false);
		info.setBounds(200, size.height-24, size.width-200, 24);
		info.setHorizontalAlignment(SwingConstants.RIGHT);
		add(info);

		// top-right
		time = new JLabel();
		time.setOpaque(false);
		// The clock text is right-aligned so that it ends 25 px from the right edge, 25 px below
		// the top.
		time.setBounds(0, 25, size.width-25, 24);
		time.setHorizontalAlignment(SwingConstants.RIGHT);
		add(time);

		JFrame frame = new JFrame();
		frame.setContentPane(this);
		frame.setUndecorated(true);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.pack();
		// setBounds runs after pack and so decides the final position and size of the frame.
		frame.setBounds(location.x, location.y, size.width, size.height);
		// A Swing Timer fires on the event thread, and its first tick comes after one second, so
		// the clock label stays blank until then.
		new Timer(1000, this).start();
		frame.setVisible(true);
		}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		time.setText(dateTime.format(new Date()));
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		g.drawImage(foreground, 0, 0, null);
		if(overlay != null) g.drawImage(overlay, 0, 0, null);

		g.setColor(overlayTextColor);
		g.setFont(textFont);
		// drawString places the baseline at the point, and the initial empty text draws nothing.
		g.drawString( overlayText, overlayTextPoint.x, overlayTextPoint.y);
	}

	public BufferedImage getForegroundImage()
	{
		return foreground;
	}

	public void showImage(BufferedImage img)
	{
		foreground = img;
		overlay = null;
		repaint();
	}

	public void showImage(String imageFile)
	{
		try
		{
			Logger.writeln("show " + imageFile);
			Dimension size = getSize();
			// The image is scaled to the panel's current size, so the panel must already have a
			// nonzero width and height; a BufferedImage with a zero dimension throws
			// IllegalArgumentException.
			BufferedImage img = new BufferedImage(size.width, size.height, BufferedImage.TYPE_3BYTE_BGR);
			Graphics g = img.createGraphics();
			g.drawImage(ImageIO.read(new File(imageFile)), 0, 0, size.width, size.height, null);
			g.dispose();
			showImage(img);
		} catch (IOException e)
		{
			// On a read failure the stack trace is printed and the previous image stays on screen.
			e.printStackTrace();
		}

	}

	public void showOverlay(BufferedImage img)
	{
		overlay = img;
		repaint();
	}

	/**
	 * Works only after showConfirmDialog has stored a JFXPanel that is also a SettingPanel.
	 */
	public void updateConfig(JSONObject config)
	{
		((SettingPanel)configPage).update(config);
	}

	public void showOverlayText(Point p, String text, Color c, Font f)
	{
		overlayText = text;
		overlayTextPoint = p;
		overlayTextColor = c;
		textFont = f;
		repaint();
	}

	public void setDebug(String str) {
		debug.setText(str);
	}

	public void showConfirmDialog(String title, Object comp, int timeout)
	{
		if (comp instanceof JFXPanel) configPage = (JFXPanel) comp;
		new TimedDialog(this, title, comp, timeout);
	}

	public void showConfirmDialog(String msg)
	{
		JOptionPane.showMessageDialog(this, msg);
	}

	public void addButton(BufferedImage img, String command, Point point, Dimension size, ActionListener listener)
	{
		JLabel btn = new JLabel(new ImageIcon(img));
		btn.setBounds(point.x, point.y, size.width, size.height);
		// The image button reacts to a mouse press rather than a full click and passes its own
		// command string as the action command.
		btn.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent evt){
				listener.actionPerformed(new ActionEvent(evt.getSource(), evt.getID(), command));
		    }
		});
		add(btn);
	}

	public void addButton(String name, Point point, Dimension size, ActionListener listener)
	{
		JButton btn = new JButton(name);
		btn.setBounds(point.x, point.y, size.width, size.height);
		btn.addActionListener(listener);
		add(btn);
	}

	public void setText(String msg) {
		// The message is wrapped as centered 36 px HTML, which a JLabel renders as styled text.
		textMessage.setText(htmlPrefix + msg + htmlsuffix);
	}

	public String promptPassword(int duration)
	{
		PasswordPanel password = new PasswordPanel(36);
		dialog = new TimedDialog(this, "Enter Password", password, duration);
		// Returns the typed password only when the dialog's value equals 0; any other value gives
		// null.
		if (Integer.valueOf(dialog.getValue()) == 0) {
			return password.getPassword();
		} else {
			return null;
		}
	}

}
