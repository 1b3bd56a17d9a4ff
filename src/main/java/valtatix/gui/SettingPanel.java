/*
 * Builds a JavaFX settings screen inside a Swing-embeddable panel from JSON descriptions of pages
 * and items, showing each item only to a matching "Authority" or to "Everyone". One constructor
 * takes a JSON object of pages plus action buttons and reports every edit to a DataListener as
 * JSON bytes. The other takes Configurable items and writes edits back through setConfig. Both
 * build the scene on the FX thread, reached through Swing's event thread. A shared focus listener
 * docks one virtual keyboard under the tabs and scrolls the focused field into view. update()
 * later refreshes list items by tab and field name.
 */
package valtatix.gui;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.embed.swing.JFXPanel;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;

import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;

import org.json.JSONArray;
import org.json.JSONObject;

import valtatix.configuration.Configurable;
import valtatix.util.DataEvent;
import valtatix.util.DataListener;
import valtatix.util.VirtualKeyboard;

public class SettingPanel extends JFXPanel {
	private static final long serialVersionUID = 1L;
	/**
	 * Created only inside the FX runnable; every listener and update() read it, so none of them
	 * can run before the scene is built.
	 */
	private VBox root;
	/**
	 * A single keyboard view shared by all fields. The focus listener appends it to the end of
	 * root while a field is focused and removes it when focus is lost.
	 */
	private Node keyboard = new VirtualKeyboard().view();
	/**
	 * The six time spinners are assigned only when enableTimeSetting is true; the click handler,
	 * the day-range listener and the refresh timer all read them.
	 */
	private Spinner<Integer> ySpin;
	private Spinner<Integer> mthSpin;
	private Spinner<Integer> dSpin;
	private Spinner<Integer> hSpin;
	private Spinner<Integer> mSpin;
	private Spinner<Integer> sSpin;
	/**
	 * One instance is attached to every editable field. It must be assigned before any control is
	 * built, because the builders pass this field to addListener.
	 */
	private ChangeListener<Boolean> virtualKeyboardListener;

	/**
	 * initGui runs only after root exists, since it appends the tab pane and button row to root;
	 * the scene is set last so it opens on the finished tree.
	 */
	public SettingPanel(boolean enableTimeSetting, JSONObject config, String[] buttons, String permission, DataListener listener) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				Platform.runLater(new Runnable() {
					public void run() {
						root = new VBox(10);
						initGui(enableTimeSetting, config, buttons, permission,listener);
						setScene(new Scene(root, Color.ALICEBLUE));
					}
				});
			}
		});
	}

	/**
	 * The focus listener is assigned synchronously, before the deferred build, so getSettingPanel
	 * finds it when it attaches it to fields. This form has no Time tab and no action buttons, and
	 * each tab is named by the item's class simple name.
	 */
	public SettingPanel(String permission, Configurable... items) {
		// shows the virtual keyboard while a field has focus and scrolls the field into view
		virtualKeyboardListener = new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				if (newValue) {
					root.getChildren().add(keyboard);
				} else {
					root.getChildren().remove(keyboard);
				}
				// The climb needs a ScrollPane ancestor; every field given this listener is placed
				// inside one.
				Node source = (Node) ((ReadOnlyBooleanProperty) observable).getBean();
				Node scrollPane = source.getParent();
				double y = source.getBoundsInParent().getMinY();
				// Sums the field's top offset through each ancestor up to the ScrollPane.
				while (!(scrollPane instanceof ScrollPane)) {
					y += scrollPane.getBoundsInParent().getMinY();
					scrollPane = scrollPane.getParent();
				}
				double height = ((ScrollPane) scrollPane).getContent().getBoundsInLocal().getHeight();
				// Adds back the amount already scrolled, which is vvalue times the scrollable
				// range. Example: content 1000 high, viewport 400, vvalue 0.5 adds 300, so a
				// summed y of 300 becomes 600 and vvalue becomes 0.6.
				y += ((ScrollPane) scrollPane).getVvalue() * (height - scrollPane.getBoundsInLocal().getHeight());
				((ScrollPane) scrollPane).setVvalue(y / height);
			}
		};

		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				Platform.runLater(new Runnable() {
					public void run() {
						root = new VBox(10);
						TabPane tp = new TabPane();
						tp.setStyle("-fx-font-size: 24");
						for (Configurable item : items) {
							ScrollPane sp = new ScrollPane(getSettingPanel(permission, item));
							sp.setFitToWidth(true);
							sp.setPannable(true);
							Tab tab = new Tab(item.getClass().getSimpleName(), sp);
							tab.setClosable(false);
							tp.getTabs().add(tab);
						}

						root.getChildren().addAll(tp);
						setScene(new Scene(root, Color.ALICEBLUE));
					}
				});
			}
		});
	}
	
	/**
	 * Parses the item's getConfig() text as an object of items, each holding Authority, Type,
	 * Value and sometimes Option. Text, Range and Selection edits are written back as a one-key
	 * object {itemName: value}. Row j follows getNames order, so a hidden item leaves its row
	 * empty.
	 */
	private GridPane getSettingPanel(String permission, Configurable config) {
		GridPane configPage = new GridPane();
		JSONObject page = new JSONObject(config.getConfig());

		String[] itemName = JSONObject.getNames(page);
		// The List and Network panes hand their data on as it is.
		DataListener paneListener = new DataListener() {
			@Override
			public void dataReceived(DataEvent data) {
				config.setConfig(new String(data.getData()));
			}
		};
		for (int j = 0; j < itemName.length; j++) {
			JSONObject item = page.getJSONObject(itemName[j]);
			// Example: permission "Admin" shows items marked "Admin" or "Everyone", but not those
			// marked "Operator".
			if (item.getString("Authority").equals(permission) || item.getString("Authority").equals("Everyone")) {
				Label label = new Label(itemName[j]);
				configPage.add(label, 0, j);
				GridPane.setValignment(label, VPos.TOP);
				Node control = null;
				// Type must be one of the five cases; any other leaves control null for the lines after
				// the switch.
				switch (item.getString("Type")) {
				case "Network":
					control = new NetworkPane(item.getJSONObject("Value"));
					((NetworkPane) control).addListener(paneListener);
					((NetworkPane) control).ipFocusedProperty().addListener(virtualKeyboardListener);
					((NetworkPane) control).netmaskFocusedProperty().addListener(virtualKeyboardListener);
					((NetworkPane) control).gatewayFocusedProperty().addListener(virtualKeyboardListener);
					// NetworkPane creates the SSID and password fields together, and only when its
					// Value has "SSID", so checking one of them covers both.
					if (((NetworkPane) control).ssidFocusedProperty() != null) {
						((NetworkPane) control).ssidFocusedProperty().addListener(virtualKeyboardListener);
						((NetworkPane) control).passwordFocusedProperty().addListener(virtualKeyboardListener);
					}
					break;
				case "List":
					control = new ListPane(item.getJSONArray("Value").toList());
					((ListPane) control).addListener(paneListener);
					((ListPane) control).inputFieldFocusedProperty().addListener(virtualKeyboardListener);
					break;
				case "Text":
					// The text is set in the constructor before the listener is added, so the
					// initial value is not written back.
					control = new TextField(item.getString("Value"));
					((TextField) control).focusedProperty().addListener(virtualKeyboardListener);
					((TextField) control).textProperty().addListener(new ChangeListener<String>() {
						@Override
						public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
							// The id is the item name set after the switch; edits happen only
							// after that, so an edit of item "Name" to "abc" sends {"Name":"abc"}.
							TextField source = (TextField) ((StringProperty) observable).getBean();
							config.setConfig(new JSONObject().put(source.getId(), newValue).toString());
						}});
					break;
				case "Range":
					JSONArray range = item.getJSONArray("Option");
					// Option is read as [min, max, step]. Example: Option [0,100,5] with Value 20
					// starts at 20 and moves by 5, held within 0 to 100.
					control = new Spinner<Integer>(range.getInt(0), range.getInt(1), item.getInt("Value"), range.getInt(2));
					((Spinner<Integer>) control).getStyleClass().add(Spinner.STYLE_CLASS_SPLIT_ARROWS_HORIZONTAL);
					((Spinner<Integer>) control).valueProperty().addListener(new ChangeListener<Integer>() {
						@Override
						public void changed(ObservableValue<? extends Integer> observable, Integer oldValue, Integer newValue) {
							Spinner<Integer> source = (Spinner<Integer>) ((ReadOnlyObjectProperty<?>) observable).getBean();
							config.setConfig(new JSONObject().put(source.getId(), source.getValue()).toString());
						}
					});
					break;
				case "Selection":
					control = new ComboBox<String>();
					JSONArray option = item.getJSONArray("Option");
					for (int k = 0; k < option.length(); k++) {
						((ComboBox<String>) control).getItems().add(option.getString(k));
					}
					((ComboBox<String>) control).setValue(item.getString("Value"));
					((ComboBox<String>) control).setOnAction(new EventHandler<ActionEvent>() {
						@Override
						public void handle(ActionEvent event) {
							ComboBox<String> source = (ComboBox<String>) event.getSource();
							config.setConfig(new JSONObject().put(source.getId(), source.getValue()).toString());
						}
					});
					break;
				}
				// All five controls are Regions, so the cast for max width holds. The id set here
				// is the key each handler sends.
				control.setId(itemName[j]);
				((Region) control).setMaxWidth(Double.MAX_VALUE);
				GridPane.setHgrow(control, Priority.ALWAYS);
				GridPane.setMargin(control, new Insets(5));
				configPage.add(control, 1, j);
			}
		}
		
		return configPage;
	}
	
	public void initGui(boolean enableTimeSetting) {

	}

	/**
	 * config maps page names to pages of items; each page becomes a scrollable grid tab. An
	 * optional Time tab and a row of action buttons follow. Every change reaches listener as JSON
	 * bytes, and each event's source is the handler object.
	 */
	public void initGui(boolean enableTimeSetting, JSONObject config, String[] buttons, String permission, DataListener listener) {
		// shows the virtual keyboard while a field has focus and scrolls the field into view
		virtualKeyboardListener = new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				if (newValue) {
					root.getChildren().add(keyboard);
				} else {
					root.getChildren().remove(keyboard);
				}
				// Same climb and scroll arithmetic as in the Configurable constructor; the field
				// must sit inside a ScrollPane.
				Node source = (Node) ((ReadOnlyBooleanProperty) observable).getBean();
				Node scrollPane = source.getParent();
				double y = source.getBoundsInParent().getMinY();
				while (!(scrollPane instanceof ScrollPane)) {
					y += scrollPane.getBoundsInParent().getMinY();
					scrollPane = scrollPane.getParent();
				}
				double height = ((ScrollPane) scrollPane).getContent().getBoundsInLocal().getHeight();
				y += ((ScrollPane) scrollPane).getVvalue() * (height - scrollPane.getBoundsInLocal().getHeight());
				((ScrollPane) scrollPane).setVvalue(y / height);
			}
		};
		
		EventHandler<ActionEvent> buttonHandler = new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent evt) {
				// Buttons made below have no user data set there, so a press on "Restart" sends
				// {"Restart":null}.
				JSONObject json = new JSONObject().put(((Button) evt.getSource()).getText(),
						((Button) evt.getSource()).getUserData() == null ? JSONObject.NULL : ((Button) evt.getSource()).getUserData());
				listener.dataReceived(new DataEvent(this, json.toString().getBytes()));
			}
		};
		
		TabPane tp = new TabPane();
		tp.setStyle("-fx-font-size: 24");
		String[] pageName = JSONObject.getNames(config);
		
		GridPane[] configPage = new GridPane[pageName.length];
		for (int i = 0; i < configPage.length; i++) {
			JSONObject page = config.getJSONObject(pageName[i]);
			configPage[i] = new GridPane();
			HBox.setHgrow(configPage[i], Priority.ALWAYS);
			
			String[] itemName = JSONObject.getNames(page);
			for (int j = 0; j < itemName.length; j++) {
				JSONObject item = page.getJSONObject(itemName[j]);
				if (item.getString("Authority").equals(permission) || item.getString("Authority").equals("Everyone")) {
					Label label = new Label(itemName[j]);
					configPage[i].add(label, 0, j);
					GridPane.setValignment(label, VPos.TOP);
					Node control = null;
					switch (item.getString("Type")) {
					case "Network":
						control = new NetworkPane(item.getJSONObject("Value"));
						((NetworkPane) control).addListener(listener);
						((NetworkPane) control).ipFocusedProperty().addListener(virtualKeyboardListener);
						((NetworkPane) control).netmaskFocusedProperty().addListener(virtualKeyboardListener);
						((NetworkPane) control).gatewayFocusedProperty().addListener(virtualKeyboardListener);
						if (((NetworkPane) control).ssidFocusedProperty() != null) {
							((NetworkPane) control).ssidFocusedProperty().addListener(virtualKeyboardListener);
							((NetworkPane) control).passwordFocusedProperty().addListener(virtualKeyboardListener);
						}
						break;
					case "List":
						control = new ListPane(item.getJSONArray("Value").toList());
						((ListPane) control).addListener(listener);
						((ListPane) control).inputFieldFocusedProperty().addListener(virtualKeyboardListener);
						break;
					case "Text":
						control = new TextField(item.getString("Value"));
						((TextField) control).focusedProperty().addListener(virtualKeyboardListener);
						((TextField) control).textProperty().addListener(new ChangeListener<String>() {
							@Override
							public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
								TextField source = (TextField) ((StringProperty) observable).getBean();
								// Sends {itemName: text} on every keystroke, since it listens to
								// the text property.
								listener.dataReceived(new DataEvent(this, new JSONObject().put(source.getId(), newValue).toString().getBytes()));
							}});
						break;
					case "Range":
						JSONArray range = item.getJSONArray("Option");
						control = new Spinner<Integer>(range.getInt(0), range.getInt(1), item.getInt("Value"), range.getInt(2));
						((Spinner<Integer>) control).getStyleClass().add(Spinner.STYLE_CLASS_SPLIT_ARROWS_HORIZONTAL);
						((Spinner<Integer>) control).valueProperty().addListener(new ChangeListener<Integer>() {
							@Override
							public void changed(ObservableValue<? extends Integer> observable, Integer oldValue, Integer newValue) {
								Spinner<Integer> source = (Spinner<Integer>) ((ReadOnlyObjectProperty<?>) observable).getBean();
								// Sends the spinner's current value under its item name, e.g.
								// {"Volume":35}.
								listener.dataReceived(new DataEvent(this, new JSONObject().put(source.getId(), source.getValue()).toString().getBytes()));
							}
						});
						break;
					case "Selection":
						control = new ComboBox<String>();
						JSONArray option = item.getJSONArray("Option");
						for (int k = 0; k < option.length(); k++) {
							((ComboBox<String>) control).getItems().add(option.getString(k));
						}
						((ComboBox<String>) control).setValue(item.getString("Value"));
						((ComboBox<String>) control).setOnAction(new EventHandler<ActionEvent>() {
							@Override
							public void handle(ActionEvent event) {
								ComboBox<String> source = (ComboBox<String>) event.getSource();
								listener.dataReceived(new DataEvent(this, new JSONObject().put(source.getId(), source.getValue()).toString().getBytes()));
							}
						});
						break;
					}
					// The id set here is the key every handler above reads when the user edits the
					// control.
					control.setId(itemName[j]);
					((Region) control).setMaxWidth(Double.MAX_VALUE);
					GridPane.setHgrow(control, Priority.ALWAYS);
					GridPane.setMargin(control, new Insets(5));
					configPage[i].add(control, 1, j);
				}
			}
			ScrollPane sp = new ScrollPane(configPage[i]);
			sp.setFitToWidth(true);
			sp.setPannable(true);
			Tab tab = new Tab(pageName[i], sp);
			tab.setClosable(false);
			tp.getTabs().add(tab);
		}
		
		if (enableTimeSetting) {
			EventHandler<InputEvent> el = new EventHandler<InputEvent>() {
				@Override
				public void handle(InputEvent event) {
					// Example: spinners at Y-01-01 05:00:00 send "(Y-1)-12-31T21:00:00.nnnZ". set()
					// leaves the current millisecond in place, padded to three digits, so 7 gives
					// "007" and 123 gives "123".
					DecimalFormat df = new DecimalFormat("00");
					// Month minus one, because Calendar counts January as 0; the +1 when
					// formatting reverses it.
					Calendar c = GregorianCalendar.getInstance();
					c.set(ySpin.getValue(), mthSpin.getValue() - 1, dSpin.getValue(), hSpin.getValue(), mSpin.getValue(), sSpin.getValue());
					// the spinners show UTC+8, the sent time is UTC
					c.add(Calendar.HOUR, -8);
					listener.dataReceived(new DataEvent(this, new JSONObject().put("DateTime", 
							c.get(Calendar.YEAR) + "-" + df.format(c.get(Calendar.MONTH) + 1) + "-" + df.format(c.get(Calendar.DATE)) + "T" +
							df.format(c.get(Calendar.HOUR_OF_DAY)) + ":" + df.format(c.get(Calendar.MINUTE)) + ":" +
							df.format(c.get(Calendar.SECOND)) + "." + new DecimalFormat("000").format(c.get(Calendar.MILLISECOND)) + "Z").toString().getBytes()));
				}
			};
			// Attached only to the year and month spinners. It rebuilds the day spinner's factory
			// with that month's maximum, lowering the day when it no longer fits.
			ChangeListener<Integer> dayRangeListener = new ChangeListener<Integer>(){
				@Override
				public void changed(ObservableValue<? extends Integer> observable, Integer oldValue, Integer newValue) {
					Spinner<Integer> source = (Spinner<Integer>) ((ReadOnlyObjectProperty<?>) observable).getBean();
					boolean isLeapYear = false;
					// Gregorian rule: 2000 and 2024 are leap years, 1900 is not.
					if (ySpin.getValue() % 400 == 0 || (ySpin.getValue() % 4 == 0 && ySpin.getValue() % 100 != 0)) {
						isLeapYear = true;
					}
					// A year change matters only for February. Leaving a leap year can strand day
					// 29, e.g. 29 Feb going to a non-leap year gives 28.
					if (source.getId().equals("Year") && mthSpin.getValue() == 2) {
						if (isLeapYear) {
							dSpin.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 29, dSpin.getValue()));
						} else {
							if(dSpin.getValue() == 29) {
								dSpin.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 28, 28));
							} else {
								dSpin.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 28, dSpin.getValue()));
							}
						}
					} else {
						// A year change outside February also lands here, where the rebuild keeps
						// the current day.
						switch (mthSpin.getValue()) {
						case 1:
						case 3:
						case 5:
						case 7:
						case 8:
						case 10:
						case 12:
							dSpin.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 31, dSpin.getValue()));
							break;
						case 2:
							if (isLeapYear) {
								// The day can only exceed the February limit when arriving from a
								// longer month, e.g. 31 January becomes 29 or 28.
								if (dSpin.getValue() > 29) {
									dSpin.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 29, 29));
								} else {
									dSpin.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 29, dSpin.getValue()));
								}
							} else {
								if (dSpin.getValue() > 28) {
									dSpin.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 28, 28));
								} else {
									dSpin.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 28, dSpin.getValue()));
								}
							}
							break;
						case 4:
						case 6:
						case 9:
						case 11:
							// The previous maximum was at most 31, so only 31 needs lowering to
							// 30.
							if(dSpin.getValue() == 31) {
								dSpin.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 30, 30));
							} else {
								dSpin.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 30, dSpin.getValue()));
							}
							break;
						}
					}
				}
			};
			Pane pane = new HBox(50);
			((HBox) pane).setAlignment(Pos.CENTER);
			// The refresh timer starts with no delay, so the initial spinner values last until its
			// first tick.
			ySpin = new Spinner<Integer>(0, 9999, 2019, 1);
			ySpin.setId("Year");
			ySpin.setMaxWidth(90);
			ySpin.getStyleClass().add(Spinner.STYLE_CLASS_SPLIT_ARROWS_VERTICAL);
			// A mouse click on any time spinner sends the spinners' current date and time.
			ySpin.setOnMouseClicked(el);
			ySpin.valueProperty().addListener(dayRangeListener);
			mthSpin = new Spinner<Integer>(1, 12, 1, 1);
			mthSpin.setId("Month");
			mthSpin.setMaxWidth(60);
			mthSpin.getStyleClass().add(Spinner.STYLE_CLASS_SPLIT_ARROWS_VERTICAL);
			mthSpin.setOnMouseClicked(el);
			mthSpin.valueProperty().addListener(dayRangeListener);
			// The day spinner has no range listener of its own; its range is set only through the
			// year and month listener.
			dSpin = new Spinner<Integer>(1, 31, 1, 1);
			dSpin.setId("Day");
			dSpin.setMaxWidth(60);
			dSpin.getStyleClass().add(Spinner.STYLE_CLASS_SPLIT_ARROWS_VERTICAL);
			dSpin.setOnMouseClicked(el);
			hSpin = new Spinner<Integer>(0, 23, 0, 1);
			hSpin.setId("Hour");
			hSpin.setMaxWidth(60);
			hSpin.getStyleClass().add(Spinner.STYLE_CLASS_SPLIT_ARROWS_VERTICAL);
			hSpin.setOnMouseClicked(el);
			mSpin = new Spinner<Integer>(0, 59, 0, 1);
			mSpin.setId("Minute");
			mSpin.setMaxWidth(60);
			mSpin.getStyleClass().add(Spinner.STYLE_CLASS_SPLIT_ARROWS_VERTICAL);
			mSpin.setOnMouseClicked(el);
			sSpin = new Spinner<Integer>(0, 59, 0, 1);
			sSpin.setId("Second");
			sSpin.setMaxWidth(60);
			sSpin.getStyleClass().add(Spinner.STYLE_CLASS_SPLIT_ARROWS_VERTICAL);
			sSpin.setOnMouseClicked(el);
			
			// refreshes the spinners every second with the current time in UTC+8, on the FX thread;
			// a daemon timer, so it does not keep the JVM running
			new Timer(true).schedule(new TimerTask() {
				@Override
				public void run() {
					// Each tick builds its own Calendar, so the value captured by the runnable is
					// never shared between ticks.
					Calendar c = GregorianCalendar.getInstance();
					c.setTime(new Date());
					c.add(Calendar.HOUR, 8);
					Platform.runLater(new Runnable() {
						public void run() {
							// Year and month are written first; their range listener resets the
							// day limit before the day is written, so the day lands in a range
							// that fits the new month.
							ySpin.getValueFactory().setValue(c.get(Calendar.YEAR));
							mthSpin.getValueFactory().setValue(c.get(Calendar.MONTH) + 1);
							dSpin.getValueFactory().setValue(c.get(Calendar.DATE));
							hSpin.getValueFactory().setValue(c.get(Calendar.HOUR_OF_DAY));
							mSpin.getValueFactory().setValue(c.get(Calendar.MINUTE));
							sSpin.getValueFactory().setValue(c.get(Calendar.SECOND));
						}
					});
				}
			}, 0, 1000);
			VBox vbox = new VBox(10);
			vbox.setAlignment(Pos.CENTER);
			vbox.getChildren().addAll(new Label("Year"), ySpin);
			pane.getChildren().add(vbox);
			vbox = new VBox(10);
			vbox.setAlignment(Pos.CENTER);
			vbox.getChildren().addAll(new Label("Month"), mthSpin);
			pane.getChildren().add(vbox);
			vbox = new VBox(10);
			vbox.setAlignment(Pos.CENTER);
			vbox.getChildren().addAll(new Label("Day"), dSpin);
			pane.getChildren().add(vbox);
			vbox = new VBox(10);
			vbox.setAlignment(Pos.CENTER);
			vbox.getChildren().addAll(new Label("Hour"), hSpin);
			pane.getChildren().add(vbox);
			vbox = new VBox(10);
			vbox.setAlignment(Pos.CENTER);
			vbox.getChildren().addAll(new Label("Minute"), mSpin);
			pane.getChildren().add(vbox);
			vbox = new VBox(10);
			vbox.setAlignment(Pos.CENTER);
			vbox.getChildren().addAll(new Label("Second"), sSpin);
			pane.getChildren().add(vbox);
			
			Tab tab = new Tab("Time", pane);
			tab.setClosable(false);
			tp.getTabs().add(tab);
		}
		
		
		// Every button shares buttonHandler, which tells them apart only by their text.
		FlowPane actionPage = new FlowPane();
		actionPage.setVgap(10);
		actionPage.setHgap(10);
		for (int buttonIndex = 0; buttonIndex < buttons.length; buttonIndex++) {
			Button actionBtn = new Button(buttons[buttonIndex]);
			actionBtn.setFont(new Font(30));
			actionBtn.setOnAction(buttonHandler);
			VBox.setMargin(actionBtn, new Insets(10));
			actionPage.getChildren().add(actionBtn);
		}
		
		// update() reads child 0 as the TabPane, so the tabs must stay first. The keyboard is
		// appended after these, which leaves index 0 unchanged.
		root.getChildren().addAll(tp, actionPage);
	}

	/**
	 * json maps tab text to field objects, each with a "Value" array. Keys should name config
	 * pages, whose tabs hold a ScrollPane over a GridPane as cast below. Only ListPane controls
	 * are refreshed; other fields and unknown tabs are passed over. Example:
	 * {"Access":{"Cards":{"Value":["a1","b2"]}}} sets the Cards list to a1, b2.
	 */
	public void update(JSONObject json) {
		String[] tabs = JSONObject.getNames(json);

		TabPane tp = (TabPane) root.getChildren().get(0);
		for (int i = 0; i < tabs.length; i++) {
			Tab tab = null;
			for (int j = 0; j < tp.getTabs().size(); j++) {
				if (tp.getTabs().get(j).getText().equals(tabs[i])) {
					tab = tp.getTabs().get(j);
					break;
				}
			}
			if (tab != null) {
				ScrollPane scrollPane = (ScrollPane) tab.getContent();
				GridPane gridPane = (GridPane) scrollPane.getContent();

				ObservableList<Node> child = gridPane.getChildren();

				JSONObject field = json.getJSONObject(tabs[i]);
				String[] fieldName = JSONObject.getNames(field);
				for (int j = 0; j < fieldName.length; j++) {
					for (Node node : child) {
						if (node instanceof Label && ((Label) node).getText().equals(fieldName[j])) {
							for (Node vNode : child) {
								// The control is found as the node in column 1 of the label's row.
								if (GridPane.getRowIndex(vNode) == GridPane.getRowIndex(node) && GridPane.getColumnIndex(vNode) == 1 && vNode instanceof ListPane) {
									// Copies the name into a local the runnable can capture, since
									// j keeps changing.
									String key = fieldName[j];
									// The grid is searched on the calling thread, but the list
									// change itself is posted to the FX thread.
									Platform.runLater(new Runnable() {
										public void run() {
											((ListPane) vNode).setList(field.getJSONObject(key).getJSONArray("Value").toList());
										}
									});
									
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Edits a network setting: MAC shown read-only, IP, netmask, gateway, a DHCP switch and
	 * optional SSID and password. Apply stays disabled until something changes. On press it sends
	 * the fields under the pane's own id, e.g. {"LAN":{"IP":"...","DHCP":true}}, indented by 2, to
	 * each registered listener.
	 */
	class NetworkPane extends GridPane {
		private Label mac;
		private TextField ip;
		private TextField netmask;
		private TextField gateway;
		private CheckBox dhcp;
		private TextField ssid;
		private TextField password;
		private Button applyBtn;

		private EventListenerList listeners = new EventListenerList();

		public NetworkPane(JSONObject json) {
			setHgap(10);
			setVgap(10);
			// The fields get their text in their constructors before this is attached, so the
			// initial text does not enable Apply.
			ChangeListener<String> cl = new ChangeListener<String>() {
				@Override
				public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
					applyBtn.setDisable(false);
				}
			};
			
			mac = new Label(json.getString("MAC"));
			ip = new TextField(json.getString("IP"));
			ip.setId("IP");
			ip.textProperty().addListener(cl);
			netmask = new TextField(json.getString("Netmask"));
			netmask.setId("Netmask");
			netmask.textProperty().addListener(cl);
			gateway = new TextField(json.getString("Gateway"));
			gateway.setId("Gateway");
			gateway.textProperty().addListener(cl);
			dhcp = new CheckBox("DHCP");
			dhcp.setId("DHCP");
			dhcp.setSelected(json.getBoolean("DHCP"));
			dhcp.setOnAction(new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent evt) {
					applyBtn.setDisable(false);
					// While DHCP is checked the manual address fields are disabled; unchecking
					// enables them again.
					ip.setDisable(((CheckBox) evt.getSource()).isSelected());
					netmask.setDisable(((CheckBox) evt.getSource()).isSelected());
					gateway.setDisable(((CheckBox) evt.getSource()).isSelected());
				}
			});
			// Sets the same disabled state once for the loaded value, because onAction fires only
			// on user clicks.
			if (dhcp.isSelected()) {
				ip.setDisable(true);
				netmask.setDisable(true);
				gateway.setDisable(true);
			}
			
			applyBtn = new Button("Apply");
			applyBtn.setDisable(true);
			VBox.setVgrow(applyBtn, Priority.ALWAYS);
			applyBtn.setOnAction(new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent event) {
					// Disabled again until the next edit, so repeated presses without a change
					// send nothing more.
					applyBtn.setDisable(true);
					JSONObject json = new JSONObject();
					// Only text fields and the check box are collected, each under its own id;
					// labels, including the MAC, are passed over.
					for (Node child : getChildren()) {
						if (child instanceof TextField) {
							json.put(child.getId(), ((TextField) child).getText());
						} else if (child instanceof CheckBox) {
							json.put(child.getId(), ((CheckBox) child).isSelected());
						}
					}

					DataListener[] listener = listeners.getListeners(DataListener.class);
					for (int i = 0; i < listener.length; i++) {
						// getId() is the item name set by the panel builder. One event is built
						// per listener, each with the same text.
						listener[i].dataReceived(new DataEvent(this, new JSONObject().put(getId(), json).toString(2).getBytes()));
					}
				}
			});

			add(new Label("MAC"), 0, 0);
			add(mac, 1, 0);

			add(new Label("IP"), 0, 1);
			add(ip, 1, 1);

			add(new Label("Netmask"), 0, 2);
			add(netmask, 1, 2);

			add(new Label("Gateway"), 0, 3);
			add(gateway, 1, 3);

			add(new Label("DHCP"), 0, 4);
			add(dhcp, 1, 4);

			if (json.has("SSID")) {
				ssid = new TextField(json.getString("SSID"));
				ssid.setId("SSID");
				ssid.textProperty().addListener(cl);
				password = new TextField(json.getString("Password"));
				password.setId("Password");
				password.textProperty().addListener(cl);

				add(new Label("SSID"), 0, 5);
				add(ssid, 1, 5);

				add(new Label("Password"), 0, 6);
				add(password, 1, 6);
			}

			// Column 2 spanning 7 rows, covering the optional SSID and password rows too.
			add(applyBtn, 2, 0, 1, 7);
		}

		public void addListener(DataListener l) {
			listeners.add(DataListener.class, l);
		}

		public ReadOnlyBooleanProperty ipFocusedProperty() {
			return ip.focusedProperty();
		}

		public ReadOnlyBooleanProperty netmaskFocusedProperty() {
			return netmask.focusedProperty();
		}

		public ReadOnlyBooleanProperty gatewayFocusedProperty() {
			return gateway.focusedProperty();
		}

		/**
		 * Null when the loaded JSON had no "SSID"; callers check for null before attaching
		 * listeners.
		 */
		public ReadOnlyBooleanProperty ssidFocusedProperty() {
			if(ssid == null) {
				return null;
			}
			
			return ssid.focusedProperty();
		}

		public ReadOnlyBooleanProperty passwordFocusedProperty() {
			if (password == null) {
				return null;
			}

			return password.focusedProperty();
		}
	}

	/**
	 * An input field, three buttons and a list of entries. A button press sends {buttonText: field
	 * text in lower case} to each listener, then clears the field. Example: "AB12" with Add sends
	 * {"Add":"ab12"}. The shown list itself changes only through setList.
	 */
	class ListPane extends GridPane {
		private Button addBtn;
		private Button removeBtn;
		private Button removeAllBtn;
		private TextField cardId;
		private ListView<String> listView;

		private EventListenerList listeners = new EventListenerList();

		public ListPane(List list) {
			setHgap(10);
			setVgap(10);
			
			EventHandler<ActionEvent> btnHandler = new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent event) {
					Button source = (Button) event.getSource();
					DataListener[] listener = listeners.getListeners(DataListener.class);
					for (int i = 0; i < listener.length; i++) {
						// Remove All also sends the field text, which may be empty.
						listener[i].dataReceived(new DataEvent(this, new JSONObject().put(source.getText(), cardId.getText().toLowerCase()).toString().getBytes()));
					}
					cardId.setText("");
				}
			};
			
			addBtn = new Button("Add");
			addBtn.setOnAction(btnHandler);

			cardId = new TextField();

			removeBtn = new Button("Remove");
			removeBtn.setOnAction(btnHandler);

			removeAllBtn = new Button("Remove All");
			removeAllBtn.setOnAction(btnHandler);

			listView = new ListView<String>();
			listView.getItems().addAll(list);
			listView.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<String>(){
				@Override
				public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
					// Clicking an entry copies it into the field, so Remove acts on the selected
					// entry.
					cardId.setText(newValue);
				}});

			add(cardId, 0, 0);
			add(addBtn, 1, 0);
			add(removeBtn, 2, 0);
			add(removeAllBtn, 3, 0);
			add(listView, 0, 1);
		}

		public void addListener(DataListener l) {
			listeners.add(DataListener.class, l);
		}
		
		public ReadOnlyBooleanProperty inputFieldFocusedProperty() {
			return cardId.focusedProperty();
		}
		
		public void setList(List list) {
			// Replaces every entry with the given list, as update() does for each refresh.
			listView.getItems().setAll(list);
		}
	}
}
