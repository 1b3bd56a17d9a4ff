/*
 * Helpers the GUI tests share to reach Swing and JavaFX components from the test thread. dialog
 * polls the open windows by title, and find walks a container tree depth first. click finds a
 * button by text and presses it on the Swing thread. fx runs a task on the FX thread and returns
 * its result.
 */
package valtatix.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

/** Test helper: finds shown dialogs and their parts, runs code on the Swing and FX threads. */
public class Screens {
	/** Waits up to 5 s for a shown dialog with this title. */
	public static Dialog dialog(String title) throws InterruptedException {
		// Polls 100 times at 50 ms, about 5 s in all. Only showing dialogs count, so a hidden one
		// with the same title is passed over.
		for (int i = 0; i < 100; i++, Thread.sleep(50))
			for (Window w : Window.getWindows())
				if (w.isShowing() && w instanceof Dialog && title.equals(((Dialog) w).getTitle())) return (Dialog) w;
		throw new AssertionError("no dialog " + title);
	}

	/** First component of this type under c; for buttons, the one whose text or command is text. */
	public static <T extends Component> T find(Container c, Class<T> type, String text) {
		for (Component k : c.getComponents()) {
			// A null text returns the first component of the type. Otherwise the component is
			// compared as an AbstractButton, by its text or its action command.
			if (type.isInstance(k) && (text == null || text.equals(((AbstractButton) k).getText())
					|| text.equals(((AbstractButton) k).getActionCommand()))) return type.cast(k);
			T t = k instanceof Container ? find((Container) k, type, text) : null;
			if (t != null) return t;
		}
		return null;
	}

	public static void click(Container c, String text) throws Exception {
		AbstractButton b = find(c, AbstractButton.class, text);
		SwingUtilities.invokeAndWait(b::doClick);
	}

	public static <T> T fx(Callable<T> c) throws Exception {
		FutureTask<T> f = new FutureTask<>(c);
		Platform.runLater(f);
		// Waits at most 5 s. An exception thrown by the task comes back wrapped in an
		// ExecutionException.
		return f.get(5, TimeUnit.SECONDS);
	}
}
