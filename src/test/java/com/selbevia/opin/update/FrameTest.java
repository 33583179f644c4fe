package com.selbevia.opin.update;

import static com.selbevia.opin.update.Gui.*;
import static org.junit.Assert.*;

import java.awt.Rectangle;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JTextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.selbevia.opin.discovery.ControllerTable;

/** The jobs of the window itself. Named in order: no test before the selection test sets a file path. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrameTest {
	@BeforeClass
	public static void up() throws Exception {
		start();
	}

	@Test
	public void aboutOpensItsPage() throws Exception {
		click(frame, "menu.about");
		JDialog about = dialog(TEXT.getString("menu.about"));
		JEditorPane page = all(about.getContentPane(), JEditorPane.class).get(0);
		waitFor("the about page", () -> page.getText().contains("OPIN Update"));
		click(about.getContentPane(), "button.dismiss");
		waitFor("about closed", () -> !about.isShowing());
	}

	@Test
	public void broadcastAddressDialogSavesCancelsAndDefaults() throws Exception {
		PREFS.put("broadcast.address", "127.1.2.255");
		click(frame, "menu.broadcast");
		JDialog d = dialog(TEXT.getString("menu.broadcast"));
		assertOctets(d, "127", "1", "2", "255");
		click(d.getContentPane(), "button.broadcast.default");
		waitFor("default octets", () -> octets(d).get(0).getText().equals("255"));
		assertOctets(d, "255", "255", "255", "255");
		click(d.getContentPane(), "button.cancel");
		waitFor("dialog hidden", () -> !d.isShowing());
		assertEquals("127.1.2.255", PREFS.get("broadcast.address", null));

		click(frame, "menu.broadcast");
		JDialog again = dialog(TEXT.getString("menu.broadcast"));
		assertOctets(again, "127", "1", "2", "255");
		run(() -> octets(again).get(1).setText(""));
		click(again.getContentPane(), "button.save");
		answer(dialog("Message"), "OK");
		assertTrue("the dialog stays open", again.isShowing());
		assertEquals("127.1.2.255", PREFS.get("broadcast.address", null));
		run(() -> {
			List<JTextField> fields = octets(again);
			fields.get(1).setText("255");
			fields.get(2).setText("255");
			fields.get(3).setText("300");
		});
		discoveryIdle();
		clearLog();
		click(again.getContentPane(), "button.save");
		waitFor("dialog hidden", () -> !again.isShowing());
		assertEquals("127.255.255.255", PREFS.get("broadcast.address", null));
		waitFor("a new discovery", () -> log().contains("Broadcast response 2:"));
	}

	@Test
	public void clearEmptiesTheLog() throws Exception {
		app.log("a line to clear");
		click(frame, "menu.clear");
		waitFor("an empty log", () -> log().isEmpty());
	}

	@Test
	public void closingSavesBoundsForTheNextFrame() throws Exception {
		Rectangle bounds = new Rectangle(30, 40, 700, 450);
		run(() -> {
			frame.setBounds(bounds);
			frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
		});
		Rectangle next = onEdt(() -> {
			UpdateFrame other = new UpdateFrame(new ControllerTable());
			other.initialize();
			other.dispose();
			frame.setVisible(true);
			return other.getBounds();
		});
		assertEquals(bounds, next);
	}

	@Test
	public void enablesButtonsBySelectionAndModel() throws Exception {
		run(() -> table().clearSelection());
		assertEnabled(false, false, false, false, false);
		select(controllers.arm);
		assertEnabled(true, true, false, true, true);
		select(controllers.vertx);
		assertEnabled(true, true, false, false, false);
		run(() -> frame.setFilePath(new File("pom.xml").getAbsolutePath()));
		assertEnabled(true, true, true, false, false);
		select(controllers.solo);
		assertEnabled(true, true, true, false, false);
		run(() -> table().clearSelection());
		assertEnabled(false, false, false, false, false);
	}

	@Test
	public void fileChooserFillsThePathAndRemembersTheFolder() throws Exception {
		File chosen = new File("pom.xml").getAbsoluteFile();
		click(frame, "button.filebrowse");
		JDialog d = dialog(TEXT.getString("filechooser.select"));
		run(() -> {
			JFileChooser chooser = all(d.getContentPane(), JFileChooser.class).get(0);
			chooser.setSelectedFile(chosen);
			chooser.approveSelection();
		});
		waitFor("the path field", () -> chosen.getPath().equals(frame.getUpdatePath()));
		assertEquals(chosen.getParent(), PREFS.get("choose.directory", null));

		click(frame, "button.filebrowse");
		JDialog next = dialog(TEXT.getString("filechooser.select"));
		JFileChooser chooser = all(next.getContentPane(), JFileChooser.class).get(0);
		assertEquals(chosen.getParentFile(), chooser.getCurrentDirectory());
		run(() -> chooser.cancelSelection());
	}

	@Test
	public void typedPathLandsWholeAndEnablesInstall() throws Exception {
		String path = new File("pom.xml").getAbsolutePath();
		select(controllers.vertx);
		JTextField field = all(frame.getContentPane(), JTextField.class).get(0);
		run(() -> {
			field.setText("");
			for (char c : path.toCharArray()) {
				field.replaceSelection(String.valueOf(c));
			}
		});
		assertEquals(path, frame.getUpdatePath());
		assertEnabled(true, true, true, false, false);
	}

	@Test
	public void windowComesUpWithTheBundleTexts() throws Exception {
		assertTrue(frame.isShowing());
		assertEquals(TEXT.getString("frame.title"), frame.getTitle());
		for (String key : new String[] { "button.discover", "button.blink", "button.install", "button.changeover",
				"button.rollback", "button.help", "button.launchbrowser", "menu.file", "menu.edit", "menu.exit", "menu.about" }) {
			button(frame, key);
		}
		for (AbstractButton b : all(frame, AbstractButton.class)) {
			assertFalse(b.getText(), b.getText().matches("(button|menu)\\..*"));
		}
	}

	private static List<JTextField> octets(JDialog d) {
		return all(d.getContentPane(), JTextField.class);
	}

	private static void assertOctets(JDialog d, String... expected) {
		List<JTextField> fields = octets(d);
		for (int i = 0; i < 4; i++) {
			assertEquals(expected[i], fields.get(i).getText());
		}
	}

	private static void assertEnabled(boolean browser, boolean blink, boolean install, boolean changeover,
			boolean rollback) throws Exception {
		String[] keys = { "button.launchbrowser", "button.blink", "button.install", "button.changeover",
				"button.rollback" };
		boolean[] expected = { browser, blink, install, changeover, rollback };
		run(() -> {
			for (int i = 0; i < keys.length; i++) {
				assertEquals(keys[i], expected[i], button(frame, keys[i]).isEnabled());
			}
		});
	}
}
