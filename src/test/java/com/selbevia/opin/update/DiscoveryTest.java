package com.selbevia.opin.update;

import static com.selbevia.opin.update.Gui.*;
import static org.junit.Assert.assertEquals;

import java.text.DateFormat;
import java.util.GregorianCalendar;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.Controllers;

public class DiscoveryTest {
	@BeforeClass
	public static void up() throws Exception {
		start();
	}

	@Test
	public void discoverFillsTheTableAndLogsEachResponse() throws Exception {
		discoveryIdle();
		jobsDone();
		int files = openFiles();
		clearLog();
		click(frame, "button.discover");
		waitFor("three responses", () -> log().contains("Broadcast response 2:"));
		String[] lines = log().split("\n");
		for (int i = 0; i < 3; i++) {
			assertEquals("Broadcast response " + i + ":" + controllers.all.get(i).discovery(), lines[i]);
		}
		assertRow(controllers.arm, new GregorianCalendar(2016, 2, 21));
		assertRow(controllers.vertx, new GregorianCalendar(2014, 10, 20));
		assertRow(controllers.solo, new GregorianCalendar(2013, 0, 2));
		jobsDone();
		assertEquals("the round's channel is closed", files, openFiles());
		waitFor("the round's timer thread to end", () -> timers() == 0);
	}

	@Test
	public void blinkOnAndOffReachTheSelectedController() throws Exception {
		select(controllers.vertx);
		click(frame, "button.blink");
		waitFor("blinking", () -> controllers.blinking.contains(controllers.vertx.mac));
		assertEquals(1, controllers.blinking.size());
		click(frame, "button.blink");
		waitFor("blinking stopped", () -> controllers.blinking.isEmpty());
	}

	private static void assertRow(Controllers.Controller c, GregorianCalendar date) throws Exception {
		Object[] expected = { c.name, c.model, c.mac, c.ip, c.build, DateFormat.getDateInstance().format(date.getTime()) };
		run(() -> {
			int row = rowOf(c);
			for (int col = 0; col < expected.length; col++) {
				assertEquals(expected[col], table().getValueAt(row, col));
			}
		});
	}
}
