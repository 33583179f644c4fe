package com.selbevia.opin.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.swing.event.TableModelEvent;

import org.junit.Test;

public class ControllerTableTest {
	private final ControllerTable table = new ControllerTable();
	private final ControllerAttributes a = controller("00:01", "A", "2.0");
	private final ControllerAttributes b = controller("00:02", "B", "2.0");
	private final ControllerAttributes c = controller("00:03", "C", "2.0");

	private static ControllerAttributes controller(String mac, String name, String build) {
		return new ControllerAttributes("discover;013;" + mac + ";" + name + ";10.0.0.1;;H7I;" + build + ";2016-03-21;");
	}

	/** Feeds the table as the "discovered" event does, from the broadcaster's queue. */
	private void discovered(ControllerAttributes... found) {
		table.updateTable(new ConcurrentLinkedQueue<ControllerAttributes>(Arrays.asList(found)));
	}

	@Test
	public void laterDiscoveryDropsTheMissingRow() {
		discovered(a, b, c);
		discovered(a, c);
		assertEquals(2, table.getRowCount());
		assertEquals("A", table.getValueAt(0, 0));
		assertEquals("C", table.getValueAt(1, 0));
	}

	@Test
	public void replyWithAPaddedDateKeepsItsRowWithoutTheDate() {
		discovered(new ControllerAttributes("discover;013;00:04;D;10.0.0.4;;H7I;2.0;2016-03-21\0\0\0"));
		assertEquals("D", table.getValueAt(0, 0));
		assertNull(table.getValueAt(0, 5));
	}

	@Test
	public void updateNamesEachKnownControllersOwnRow() {
		discovered(a, b);
		List<Integer> updated = new ArrayList<Integer>();
		table.addTableModelListener(e -> {
			if (e.getType() == TableModelEvent.UPDATE && e.getFirstRow() >= 0) {
				updated.add(e.getFirstRow());
			}
		});
		discovered(controller("00:02", "B", "2.1"), controller("00:01", "A", "2.1"));
		assertEquals(Arrays.asList(1, 0), updated);
		assertEquals("2.1", table.getValueAt(1, 4));
	}
}
