/*
 * Builds a VBox of key rows once, in the constructor. All keys share one handler that finds the
 * scene's focus owner. If that owner is a text input, the handler replaces its selection with the
 * key's text, or deletes for Back. A key's label and its typed text are set separately, so Space
 * shows a word but types a blank.
 */
package valtatix.util;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.TextInputControl;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * On-screen keyboard for JavaFX text fields: digits, lower-case QWERTY letters, a dot, space and
 * backspace. The keys never take the focus, so they type into whichever text field of the scene
 * holds it.
 */
public class VirtualKeyboard {
	/**
	 * Each string is one row with one key per character, so the first row gives ten 60-pixel digit
	 * keys.
	 */
	private static final String[] ROWS = { "1234567890", "qwertyuiop", "asdfghjkl", "zxcvbnm." };

	private VBox view;

	public VirtualKeyboard() {
		// A key's user data is the text it inserts; the backspace key has none.
		EventHandler<ActionEvent> keyHandler = new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				Button key = (Button) event.getSource();
				Node owner = key.getScene().getFocusOwner();
				// A keypress while no text control has focus does nothing.
				if (owner instanceof TextInputControl) {
					// replaceSelection inserts at the caret when nothing is selected.
					// deletePreviousChar removes the selection if there is one, and otherwise the
					// character before the caret.
					if (key.getUserData() == null) {
						((TextInputControl) owner).deletePreviousChar();
					} else {
						((TextInputControl) owner).replaceSelection((String) key.getUserData());
					}
				}
			}
		};

		view = new VBox(5);
		view.setAlignment(Pos.CENTER);
		view.setPadding(new Insets(5));
		// The font size set on the VBox reaches every key through CSS inheritance.
		view.setStyle("-fx-font-size: 24");
		for (String row : ROWS) {
			HBox line = new HBox(5);
			line.setAlignment(Pos.CENTER);
			for (char c : row.toCharArray()) {
				line.getChildren().add(key(String.valueOf(c), String.valueOf(c), 60, keyHandler));
			}
			view.getChildren().add(line);
		}
		// Last row: Space gets " " as its input and Back gets null, which the handler reads as
		// backspace.
		HBox line = new HBox(5);
		line.setAlignment(Pos.CENTER);
		line.getChildren().addAll(key("Space", " ", 400, keyHandler), key("Back", null, 125, keyHandler));
		view.getChildren().add(line);
	}

	private Button key(String text, String input, double width, EventHandler<ActionEvent> handler) {
		Button key = new Button(text);
		key.setUserData(input);
		key.setPrefSize(width, 60);
		// a key that took the focus would blur the field and make SettingPanel remove the keyboard
		key.setFocusTraversable(false);
		key.setOnAction(handler);
		return key;
	}

	/**
	 * The same Node on every call.
	 */
	public Node view() {
		return view;
	}
}
