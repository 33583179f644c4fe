package com.selbevia.opin.update;

import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import standin.Controllers;

/** Drives the program's window in the tests, wired as OPINUpdate.main wires it. */
class Gui {
	static final String PASSWORD = "secret";
	static final ResourceBundle TEXT = ResourceBundle.getBundle(UpdateFrame.RESOURCE_NAME);
	static final Preferences PREFS = Preferences.userNodeForPackage(UpdateApplication.class);
	static Controllers controllers;
	static UpdateApplication app;
	static UpdateFrame frame;
	private static long lastDiscovery;

	/** Starts the controller stand-in and the program once, and waits for the first discovery. */
	static synchronized void start() throws Exception {
		if (app != null) {
			return;
		}
		// The stand-in points the broadcast address preference at 127.255.255.255 first.
		controllers = new Controllers(PASSWORD, new File("target/controllers"));
		controllers.start();
		run(() -> {
			app = UpdateApplication.getInstance();
			frame = app.getMainFrame();
			frame.initialize();
			frame.setIconImage(new ImageIcon(OPINUpdate.class.getResource("/HecMulti.png")).getImage());
			frame.setVisible(true);
			app.discover();
		});
		lastDiscovery = System.currentTimeMillis();
		waitFor("three controllers discovered", () -> table().getRowCount() == 3);
	}

	/** Waits until no discovery round runs, so that the next one is not refused. */
	static void discoveryIdle() throws InterruptedException {
		long wait = lastDiscovery + 5500 - System.currentTimeMillis();
		if (wait > 0) {
			Thread.sleep(wait);
		}
		lastDiscovery = System.currentTimeMillis();
	}

	static <T> T onEdt(Callable<T> task) throws Exception {
		AtomicReference<T> result = new AtomicReference<T>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(task.call());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		return result.get();
	}

	static void run(Runnable task) throws Exception {
		SwingUtilities.invokeAndWait(task);
	}

	static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(50)) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
		}
	}

	static <T extends Component> List<T> all(Container root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component c : root instanceof javax.swing.JMenu ? ((javax.swing.JMenu) root).getMenuComponents()
				: root.getComponents()) {
			if (type.isInstance(c)) {
				found.add(type.cast(c));
			}
			if (c instanceof Container) {
				found.addAll(all((Container) c, type));
			}
		}
		return found;
	}

	/** The button or menu item labelled with the bundle's text for key. */
	static AbstractButton button(Container root, String key) {
		String text = key.contains(".") ? TEXT.getString(key) : key;
		List<AbstractButton> buttons = all(root, AbstractButton.class);
		buttons.addAll(all(frame.getJMenuBar(), AbstractButton.class));
		for (AbstractButton b : buttons) {
			if (text.equals(b.getText())) {
				return b;
			}
		}
		throw new AssertionError("no button " + text);
	}

	/** Clicks once the button is enabled, without waiting for what it opens. */
	static void click(Container root, String key) throws InterruptedException {
		AbstractButton b = button(root, key);
		waitFor(key + " enabled", b::isEnabled);
		SwingUtilities.invokeLater(b::doClick);
	}

	static JDialog dialog(String title) throws InterruptedException {
		AtomicReference<JDialog> found = new AtomicReference<JDialog>();
		waitFor("dialog " + title, () -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())) {
					found.set((JDialog) w);
					return true;
				}
			}
			return false;
		});
		return found.get();
	}

	static JTable table() {
		return all(frame.getContentPane(), JTable.class).get(0);
	}

	static String log() {
		return all(frame.getContentPane(), JTextArea.class).get(0).getText();
	}

	static void clearLog() throws Exception {
		run(() -> all(frame.getContentPane(), JTextArea.class).get(0).setText(""));
	}

	/** The controller's row in the table as shown, found by its MAC; call on the EDT. */
	static int rowOf(Controllers.Controller c) {
		JTable t = table();
		for (int row = 0; row < t.getRowCount(); row++) {
			if (c.mac.equals(t.getValueAt(row, 2))) {
				return row;
			}
		}
		throw new AssertionError("no row for " + c.name);
	}

	static void select(Controllers.Controller c) throws Exception {
		run(() -> table().setRowSelectionInterval(rowOf(c), rowOf(c)));
	}

	/** The jobs (a manager's run) under way. */
	static long jobs() {
		return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
				.anyMatch(f -> f.getClassName().endsWith("Manager") && f.getMethodName().equals("run"))).count();
	}

	/** Waits until no job is under way, so that its lock is free. */
	static void jobsDone() throws InterruptedException {
		waitFor("the jobs' end", () -> jobs() == 0);
	}

	/** Types the password into the password dialog for user and presses OK. */
	static void answerPassword(String user, String password) throws Exception {
		JDialog d = dialog("Password for " + user);
		run(() -> all(d.getContentPane(), JPasswordField.class).get(0).setText(password));
		answer(d, "OK");
	}

	/** Presses the dialog's button and waits until the dialog closes. */
	static void answer(JDialog d, String button) throws Exception {
		click(d.getContentPane(), button);
		waitFor(d.getTitle() + " closed", () -> !d.isShowing());
	}

	/** The program's prompt that is showing, or null. */
	static JDialog prompt() {
		for (Window w : Window.getWindows()) {
			if (w.isShowing() && w instanceof JDialog && ((JDialog) w).getTitle().matches("(Password|Host key) for .*")) {
				return (JDialog) w;
			}
		}
		return null;
	}

	/** Waits for text in the log, typing the right password and trusting the host key when asked. */
	static void waitLog(String text) throws Exception {
		waitFor("log line " + text, () -> {
			JDialog d = prompt();
			try {
				if (d != null && d.getTitle().startsWith("Password for ")) {
					answerPassword(d.getTitle().substring(13), PASSWORD);
				} else if (d != null) {
					answer(d, "Yes");
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			return log().contains(text);
		});
	}

	/** Live timer threads that would keep the program from ending. */
	static long timers() {
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-") && !t.isDaemon()).count();
	}

	static int openFiles() {
		return new File("/proc/self/fd").list().length;
	}
}
