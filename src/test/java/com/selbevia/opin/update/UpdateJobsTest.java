package com.selbevia.opin.update;

import static com.selbevia.opin.update.Gui.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.Controllers;

/** Install, Changeover and Rollback as a person runs them, against the controller stand-in. */
public class UpdateJobsTest {
	private static final byte[] IMAGE = "firmware image \r\n\r\n with \0 binary \377 bytes".getBytes();

	@BeforeClass
	public static void up() throws Exception {
		start();
	}

	/** Selects the controller, puts the file in the path field, presses Install and Continue. */
	private static void install(Controllers.Controller c, byte[] content) throws Exception {
		File file = File.createTempFile("update", ".img", new File("target"));
		Files.write(file.toPath(), content);
		select(c);
		run(() -> frame.setFilePath(file.getAbsolutePath()));
		jobsDone();
		clearLog();
		click(frame, "button.install");
		click(dialog("Edge").getContentPane(), "Continue");
	}

	@Test
	public void soloInstallPostsTheImage() throws Exception {
		Files.deleteIfExists(new File(controllers.solo.root, "vertx_upload.img").toPath());
		install(controllers.solo, IMAGE);
		waitLog(TEXT.getString("message.solo.completion"));
		assertArrayEquals(IMAGE, Files.readAllBytes(new File(controllers.solo.root, "vertx_upload.img").toPath()));
	}

	@Test
	public void soloInstallOfAnEmptyFileLogsTheControllersError() throws Exception {
		install(controllers.solo, new byte[0]);
		waitLog("No firmware image in the upload");
		jobsDone();
		assertFalse(log().contains(TEXT.getString("message.solo.completion")));
	}

	@Test
	public void vertxInstallStoresTheImageOverFtp() throws Exception {
		install(controllers.vertx, IMAGE);
		waitLog(TEXT.getString("message.vertx.completion"));
		assertTrue(log().contains("FTPDownload: login successful."));
		assertArrayEquals(IMAGE, Files.readAllBytes(new File(controllers.vertx.root, "flash_all_force").toPath()));
	}

	@Test
	public void vertxInstallsRunOneAtATime() throws Exception {
		PasswordManager.getInstance().clearPassword("root");
		install(controllers.vertx, IMAGE);
		dialog("Password for root");
		// A second install while the first waits for its password
		select(controllers.solo);
		select(controllers.vertx);
		click(frame, "button.install");
		answer(dialog("Edge"), "Continue");
		waitFor("the second install refused", () -> jobs() == 1);
		answerPassword("root", PASSWORD);
		waitLog(TEXT.getString("message.vertx.completion"));
		jobsDone();
		assertEquals(1, log().split("FTPDownload: Connected").length - 1);
	}

	@Test
	public void armInstallCopiesInstallsAndUnpacks() throws Exception {
		PasswordManager.getInstance().clearPassword("root");
		install(controllers.arm, IMAGE);
		// The next steps stay on the updated controller when the user selects another one
		waitFor("a prompt", () -> prompt() != null);
		select(controllers.vertx);
		waitLog(TEXT.getString("message.arm.unpack.completion"));
		String log = log();
		assertInOrder(log, "Copy complete.", TEXT.getString("message.arm.completion"),
				"Installed package update.rpm (" + IMAGE.length + " bytes)", TEXT.getString("message.arm.rpm.completion"),
				"Post-install for model H7I done", TEXT.getString("message.arm.unpack.completion"));
		assertArrayEquals(IMAGE, Files.readAllBytes(new File(controllers.arm.root, "mnt/transfer/update.rpm").toPath()));
	}

	@Test
	public void changeoverAndRollbackRunOnTheArmController() throws Exception {
		select(controllers.arm);
		jobsDone();
		clearLog();
		click(frame, "button.changeover");
		waitLog(TEXT.getString("message.arm.changeover.completion"));
		assertTrue(log().contains("Changeover: the next start runs the other firmware bank"));
		jobsDone();
		click(frame, "button.rollback");
		waitLog(TEXT.getString("message.arm.rollback.completion"));
		assertTrue(log().contains("Rollback: the next start runs the previous firmware"));
	}

	@Test
	public void armJobsRunOnlyOnAHostKeyTheUserTrusts() throws Exception {
		Files.deleteIfExists(HostKeyVerifier.KNOWN_HOSTS.toPath());
		select(controllers.arm);
		jobsDone();
		clearLog();
		click(frame, "button.changeover");
		answer(dialog("Host key for 127.0.0.2"), "No");
		waitFor("the command's failure", () -> log().contains("Failed SSH command on 127.0.0.2"));

		// Another host's key stands in known_hosts for the controller
		KeyPair other = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		Files.write(HostKeyVerifier.KNOWN_HOSTS.toPath(), ("127.0.0.2 " + PublicKeyEntry.toString(other.getPublic()) + "\n").getBytes());
		install(controllers.arm, IMAGE);
		answer(dialog("Host key for 127.0.0.2"), "No");
		waitFor("the copy's failure", () -> log().contains("Failed SSH connection to 127.0.0.2"));
		jobsDone();
		assertFalse("no install follows a failed copy", log().contains("Executing rpm"));
		assertFalse(log().contains("Connected to 127.0.0.2"));
	}

	@Test
	public void wrongPasswordFailsAndIsAskedForAgain() throws Exception {
		PasswordManager.getInstance().clearPassword("root");
		install(controllers.vertx, IMAGE);
		answerPassword("root", "wrong");
		waitLog("Login failure.");
		jobsDone();
		assertFalse(log().contains(TEXT.getString("message.vertx.completion")));
		click(frame, "button.install");
		click(dialog("Edge").getContentPane(), "Continue");
		answerPassword("root", PASSWORD);
		waitLog("FTPDownload: login successful.");
		jobsDone();
	}

	private static void assertInOrder(String text, String... parts) {
		int at = 0;
		for (String part : parts) {
			at = text.indexOf(part, at);
			assertTrue(part + " in " + text, at >= 0);
		}
	}
}
