/*
 * Tests SettingPanel, a Swing-hosted JavaFX form built from a JSON item description, and
 * ListSettingPanel, a table over an array of objects. show places the panel in a frame and waits
 * until both Swing and the FX scene have focus, because the panel's virtual keyboard only appears
 * for a focused field; type then presses keyboard buttons by their text. Edits run on the FX
 * thread through fx. Each change the panel reports is checked, in order, against the queue its
 * callback fills. ITEMS covers every item type and three authority levels.
 */
package valtatix.gui;

import static org.junit.Assert.*;
import static valtatix.gui.Screens.fx;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListView;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import valtatix.configuration.Configurable;

public class SettingPanelTest {
	/**
	 * Secret needs Root, above the Admin level the tests pass, so it must not be shown. Mode needs
	 * Admin and is shown.
	 */
	static final String ITEMS = "{'Name':{'Authority':'Everyone','Type':'Text','Value':''},"
			+ "'Level':{'Authority':'Everyone','Type':'Range','Option':[0,10,1],'Value':5},"
			+ "'Mode':{'Authority':'Admin','Type':'Selection','Option':['A','B'],'Value':'A'},"
			+ "'Secret':{'Authority':'Root','Type':'Text','Value':'x'},"
			+ "'Net':{'Authority':'Everyone','Type':'Network','Value':{'MAC':'m','IP':'10.0.0.2',"
			+ "'Netmask':'255.0.0.0','Gateway':'10.0.0.1','DHCP':false,'SSID':'s','Password':'p'}},"
			+ "'Cards':{'Authority':'Everyone','Type':'List','Value':['a1']}}";

	@BeforeClass
	public static void keepFx() {
		Platform.setImplicitExit(false);
	}

	/** Shows the panel in a frame and waits until its scene is built. */
	static Scene show(SettingPanel[] sp, Runnable make) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			make.run();
			JFrame f = new JFrame();
			f.add(sp[0]);
			f.setSize(1000, 900);
			f.setVisible(true);
		});
		// Asks for focus again every 50 ms for up to 5 s, since a frame just made visible may not
		// take it at once.
		for (int i = 0; i < 100 && !sp[0].hasFocus(); i++, Thread.sleep(50)) SwingUtilities.invokeAndWait(sp[0]::requestFocusInWindow);
		Scene s = fx(() -> sp[0].getScene());
		// JFXPanel hands the Swing focus on to its scene later, on the FX thread
		for (int i = 0; i < 100 && !fx(() -> s.getWindow().isFocused()); i++) Thread.sleep(50);
		return s;
	}

	/** Focuses the field and types on the virtual keyboard, which shows while the field has focus. */
	static void type(Scene s, TextField field, String keys) {
		field.requestFocus();
		// Each character fires every button whose text equals it. Characters with no key are
		// skipped without error.
		for (char c : keys.toCharArray())
			for (Node k : s.getRoot().lookupAll(".button"))
				if (((Button) k).getText().equals(String.valueOf(c))) ((Button) k).fire();
	}

	@Test
	public void jsonItems() throws Exception {
		LinkedBlockingQueue<String> q = new LinkedBlockingQueue<>();
		SettingPanel[] sp = new SettingPanel[1];
		Scene s = show(sp, () -> sp[0] = new SettingPanel(true, new JSONObject("{'Main':" + ITEMS + "}"),
				new String[] { "Restart" }, "Admin", e -> q.add(new String(e.getData()))));
		fx(() -> {
			assertNull(s.lookup("#Secret"));
			// Typing q and then 1 reports q and then q1. While the field has focus and the
			// keyboard shows, the root has three children.
			type(s, (TextField) s.lookup("#Name"), "q1");
			assertEquals(3, ((Parent) s.getRoot()).getChildrenUnmodifiable().size());
			((Spinner<?>) s.lookup("#Level")).increment();
			((ComboBox<String>) s.lookup("#Mode")).setValue("B");
			((TextField) s.lookup("#IP")).setText("10.0.0.3");
			((Button) s.lookup("#Net").lookup(".button")).fire();
			Parent cards = (Parent) s.lookup("#Cards");
			((TextField) cards.getChildrenUnmodifiable().get(0)).setText("AB12");
			((Button) cards.lookup(".button")).fire();
			// The click on Year is followed by a DateTime report in the queue. The first child of
			// the root's second child is then fired as Restart, which reports {"Restart": null}.
			Event.fireEvent(s.lookup("#Year"), new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0,
					MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, false, false, false, null));
			((Button) ((Parent) s.getRoot().getChildrenUnmodifiable().get(1)).getChildrenUnmodifiable().get(0)).fire();
			return null;
		});
		// update must replace the list's items with exactly b2 and c3.
		sp[0].update(new JSONObject("{'Main':{'Cards':{'Value':['b2','c3']}}}"));
		assertEquals("[b2, c3]", fx(() -> ((ListView<?>) s.lookup("#Cards .list-view")).getItems()).toString());
		// Reports are taken in order and compared with similar, so key order inside each object
		// does not matter. The Net report leaves out MAC, and the added card arrives lower-cased
		// as ab12.
		for (String sent : new String[] { "{'Name':'q'}", "{'Name':'q1'}", "{'Level':6}", "{'Mode':'B'}",
				"{'Net':{'IP':'10.0.0.3','Netmask':'255.0.0.0','Gateway':'10.0.0.1','DHCP':false,'SSID':'s','Password':'p'}}",
				"{'Add':'ab12'}" })
			assertTrue(q.peek(), new JSONObject(sent).similar(new JSONObject(q.poll())));
		// The date report carries a UTC timestamp with fractional seconds and a trailing Z.
		assertTrue(q.poll().matches("\\{\"DateTime\":\"\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d+Z\"}"));
		assertEquals("{\"Restart\":null}", q.poll());
	}

	@Test
	public void configurableItems() throws Exception {
		LinkedBlockingQueue<String> set = new LinkedBlockingQueue<>();
		// getConfig returns ITEMS without the Main wrapper, and every change comes back through
		// setConfig.
		Configurable item = new Configurable() {
			public void setConfig(String cfg) { set.add(cfg); }
			public String getConfig() { return ITEMS; }
		};
		SettingPanel[] sp = new SettingPanel[1];
		Scene s = show(sp, () -> sp[0] = new SettingPanel("Admin", item));
		fx(() -> {
			type(s, (TextField) s.lookup("#Name"), "z");
			((Spinner<?>) s.lookup("#Level")).increment();
			((TextField) s.lookup("#IP")).setText("10.0.0.4"); // Apply is enabled by an edit
			((Button) s.lookup("#Net").lookup(".button")).fire();
			Parent cards = (Parent) s.lookup("#Cards");
			((TextField) cards.getChildrenUnmodifiable().get(0)).setText("CD34");
			((Button) cards.lookup(".button")).fire();
			return null;
		});
		for (String sent : new String[] { "{'Name':'z'}", "{'Level':6}",
				"{'Net':{'IP':'10.0.0.4','Netmask':'255.0.0.0','Gateway':'10.0.0.1','DHCP':false,'SSID':'s','Password':'p'}}",
				"{'Add':'cd34'}" })
			assertTrue(set.peek(), new JSONObject(sent).similar(new JSONObject(set.poll())));
		// No further reports follow the four edits.
		assertNull(set.poll());
	}

	@Test
	public void timeTabRefreshesSpinnersOnFxThread() throws Exception {
		SettingPanel[] sp = new SettingPanel[1];
		Scene s = show(sp, () -> sp[0] = new SettingPanel(true, new JSONObject("{'Main':{'Name':{'Authority':'Everyone','Type':'Text','Value':''}}}"), new String[0], "Admin", e -> {}));
		List<Boolean> onFx = new ArrayList<>();
		// Records, for each change of the Second spinner, whether it happened on the FX thread.
		fx(() -> {
			((Spinner<?>) s.lookup("#Second")).valueProperty().addListener((o, a, b) -> onFx.add(Platform.isFxApplicationThread()));
			return null;
		});
		// At least two changes must happen within 2.5 s, and the first two must both have run on
		// the FX thread.
		Thread.sleep(2500);
		assertEquals("[true, true]", fx(() -> onFx.subList(0, 2).toString()));
	}

	/**
	 * Row types for ListSettingPanel: Card has a String and a boolean column, Slot an int, and
	 * Plug an int field beside the public constant MAX.
	 */
	public static class Card {
		private String id;
		private boolean enabled;
		public Card(String id, boolean enabled) { this.id = id; this.enabled = enabled; }
		public String getId() { return id; }
		public boolean isEnabled() { return enabled; }
	}

	public static class Slot {
		private int power;
		public Slot(int power) { this.power = power; }
		public int getPower() { return power; }
	}

	public static class Plug {
		public static final int MAX = 3;
		private int amps;
		public Plug(int amps) { this.amps = amps; }
		public int getAmps() { return amps; }
	}

	@Test
	public void listSettingPanelWithFieldWithoutGetter() throws Exception {
		// Finds the column by the field name amps, and the value comes back as the Integer 16.
		JTable t = Screens.find(new ListSettingPanel(new Plug[] { new Plug(16) }, new Dimension(400, 300)), JTable.class, null);
		assertEquals(16, t.getValueAt(0, t.getColumnModel().getColumnIndex("amps")));
	}

	@Test
	public void listSettingPanelEditsAnIntCell() throws Exception {
		JTable t = Screens.find(new ListSettingPanel(new Slot[] { new Slot(16) }, new Dimension(400, 300)), JTable.class, null);
		SwingUtilities.invokeAndWait(() -> {
			// The edit goes through the real cell editor, so the text 32 must come back as the int
			// 32.
			assertTrue(t.editCellAt(0, 0));
			((javax.swing.JTextField) t.getEditorComponent()).setText("32");
			assertTrue(t.getCellEditor().stopCellEditing());
		});
		assertEquals(32, t.getValueAt(0, 0));
	}

	@Test
	public void listSettingPanel() throws Exception {
		List<TableModelEvent> events = new ArrayList<>();
		ListSettingPanel lp = new ListSettingPanel(new Card[] { new Card("a", true) }, new Dimension(400, 300));
		lp.addTabelModelListener(events::add);
		JTable t = Screens.find(lp, JTable.class, null);
		SwingUtilities.invokeAndWait(() -> {
			// Column 1 is the enabled flag, read as Boolean true.
			assertEquals(true, t.getValueAt(0, 1));
			t.setValueAt("b", 1, 0); // the entry row: a new blank row follows
			t.setValueAt("", 0, 0);
			t.setValueAt(null, 0, 1); // row 0 now empty: dropped
		});
		// One row with b and the blank entry row remain, and the third table event is the deletion
		// of the emptied row.
		assertEquals(2, t.getRowCount());
		assertEquals("b", t.getValueAt(0, 0));
		assertEquals(3, events.size());
		assertEquals(TableModelEvent.DELETE, events.get(2).getType());
	}
}
