/*
 * Runnable demo that opens an ImageUI and shows a settings panel, with a text item and a card
 * list, in a confirm dialog, printing each change the panel reports. After two seconds a
 * background thread pushes a new card list through updateConfig. main exits once the dialog closes
 * or its time-out passes, 60 s by default.
 */
package valtatix.gui;

import java.awt.Dimension;
import java.awt.Point;

import org.json.JSONObject;

/** README example: ImageUI showing a SettingPanel; args[0] is the dialog time-out in ms. */
public class SettingPanelExample {
	public static void main(String[] args) throws Exception {
		ImageUI ui = new ImageUI(new Point(0, 0), new Dimension(1024, 768));
		ui.setText("Settings");
		SettingPanel settings = new SettingPanel(true, new JSONObject("{'Main':{"
				+ "'Name':{'Authority':'Everyone','Type':'Text','Value':'charger 1'},"
				+ "'Cards':{'Authority':'Everyone','Type':'List','Value':['a1']}}}"),
				new String[] { "Restart" }, "Admin", e -> System.out.println(new String(e.getData())));
		settings.setPreferredSize(new Dimension(900, 600));
		new Thread(() -> {
			try {
				Thread.sleep(2000);
				// what a server would send: the panel's card list is refreshed
				ui.updateConfig(new JSONObject("{'Main':{'Cards':{'Value':['a1','b2']}}}"));
			} catch (InterruptedException e) {
			}
		}).start();
		ui.showConfirmDialog("Settings", settings, args.length > 0 ? Integer.parseInt(args[0]) : 60000);
		System.exit(0);
	}
}
