/*
 * Drives ImageUI on the Swing thread, with one window shared by all tests and opened once by open.
 * JavaFX implicit exit is turned off so that the FX runtime survives scenes closed between tests.
 * Dialogs are answered from a separate thread that waits for a dialog by title and clicks its
 * buttons through Screens, while the test thread blocks in the modal prompt. The checks read back
 * the components ImageUI adds, by their index in its container.
 */
package valtatix.gui;

import static org.junit.Assert.*;
import static valtatix.gui.Screens.*;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.control.ListView;

import javax.imageio.ImageIO;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImageUITest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	static ImageUI ui;

	@BeforeClass
	public static void open() throws Exception {
		// Without this, closing the last FX scene would end the FX runtime, and the settings test
		// could not build a SettingPanel scene afterwards.
		Platform.setImplicitExit(false);
		SwingUtilities.invokeAndWait(() -> ui = new ImageUI(new Point(0, 0), new Dimension(800, 600)));
	}

	/** Presses the keys of the dialog with this title, from another thread, once it shows. */
	static void answer(String title, String... keys) {
		// Runs apart from the caller because the prompts it answers block the caller until closed.
		// A failure is only printed, so the waiting prompt ends by its time-out instead.
		new Thread(() -> {
			try {
				for (String k : keys) click(dialog(title), k);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}).start();
	}

	@Test
	public void window() throws Exception {
		BufferedImage img = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		File f = tmp.newFile("a.png");
		ImageIO.write(img, "png", f);
		List<String> fired = new ArrayList<>();
		SwingUtilities.invokeAndWait(() -> {
			ui.showImage(img);
			assertSame(img, ui.getForegroundImage());
			ui.showImage(f.getPath());
			// The 40-pixel-wide file loads as 800 wide, the window width, while the image passed
			// directly is shown as is.
			assertEquals(800, ui.getForegroundImage().getWidth());
			ui.showOverlay(img);
			ui.showOverlayText(new Point(0, 0), "overlay", Color.BLACK, null);
			ui.setText("hello");
			ui.setDebug("debug");
			ui.addButton("Go", new Point(300, 0), new Dimension(80, 40), e -> fired.add(e.getActionCommand()));
			ui.addButton(img, "img", new Point(400, 0), new Dimension(40, 30), e -> fired.add(e.getActionCommand()));
		});
		click(ui, "Go");
		// The image button is a JLabel and the last component added, so it is pressed by
		// dispatching a mouse press rather than doClick.
		JLabel imgButton = (JLabel) ui.getComponent(ui.getComponentCount() - 1);
		SwingUtilities.invokeAndWait(() -> imgButton.dispatchEvent(
				new MouseEvent(imgButton, MouseEvent.MOUSE_PRESSED, 0, 0, 1, 1, 1, false)));
		assertEquals("[Go, img]", fired.toString());
		// Components are checked by position: 0 holds the text wrapped in markup, 1 the debug line
		// and 3 the clock.
		assertTrue(((JLabel) ui.getComponent(0)).getText().contains(">hello<"));
		assertEquals("debug", ((JLabel) ui.getComponent(1)).getText());
		JLabel clock = (JLabel) ui.getComponent(3);
		// Gives the clock up to 3 s to show its first time.
		for (int i = 0; i < 30 && clock.getText().isEmpty(); i++) Thread.sleep(100);
		assertTrue(clock.getText().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
	}

	@Test
	public void overlayTextAtPointInColourAndFont() throws Exception {
		BufferedImage shot = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
		SwingUtilities.invokeAndWait(() -> {
			ui.showImage(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB));
			ui.showOverlayText(new Point(100, 500), "MMMM", Color.RED, new Font(Font.SANS_SERIF, Font.BOLD, 60));
			ui.paint(shot.getGraphics());
		});
		int red = 0;
		// Scans a band 20 to 50 pixels above the baseline at y 500. More than 500 red pixels there
		// shows that both the color and the 60-point font were applied.
		for (int x = 100; x < 300; x++)
			for (int y = 450; y < 480; y++) // above where a default-size text would reach
				if (shot.getRGB(x, y) == Color.RED.getRGB()) red++;
		assertTrue(red > 500);
	}

	@Test
	public void dialogs() throws Exception {
		// 1, 2, X, 7 yields 17, so X removes the last digit here, as < does in the next test.
		answer("Enter Password", "1", "2", "X", "7", "OK");
		assertEquals("17", ui.promptPassword(5000));
		answer("Enter Password", "3", "Cancel");
		assertNull(ui.promptPassword(5000));
		// No answer thread is started, so the 200 ms limit expires and null is returned.
		assertNull(ui.promptPassword(200)); // timed out
		answer("Message", "OK");
		ui.showConfirmDialog("Done");
	}

	@Test
	public void passwordBackKeyErasesLastDigit() throws Exception {
		answer("Enter Password", "1", "2", "<", "7", "OK");
		assertEquals("17", ui.promptPassword(5000));
	}

	@Test
	public void updateConfig() throws Exception {
		SettingPanel[] sp = new SettingPanel[1];
		SwingUtilities.invokeAndWait(() -> sp[0] = new SettingPanel(false, new JSONObject(
				"{'Main':{'Cards':{'Authority':'Everyone','Type':'List','Value':['a1']}}}"), new String[0], "Admin", e -> {}));
		// The empty task flushes the Swing queue, so anything the panel posted there while it was
		// being built has run.
		SwingUtilities.invokeAndWait(() -> {});
		fx(() -> null); // the panel's scene is built
		new Thread(() -> {
			try {
				// Waits until the dialog shows before pushing the new config, so the update
				// reaches the panel on screen.
				dialog("Settings");
				ui.updateConfig(new JSONObject("{'Main':{'Cards':{'Value':['b2']}}}"));
				click(dialog("Settings"), "OK");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}).start();
		ui.showConfirmDialog("Settings", sp[0], 5000);
		// The list holds only b2 afterwards, so updateConfig replaces the list value rather than
		// appending to it.
		assertEquals("[b2]", fx(() -> ((ListView<?>) sp[0].getScene().lookup("#Cards .list-view")).getItems()).toString());
	}
}
