package dac.awt;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.FontMetrics;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableColumn;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tests of AlarmPanel rows, search, rendering and column widths, without a display.
 */
public class AlarmPanelTest {

@BeforeClass
public static void headless() {
	System.setProperty("java.awt.headless", "true");
	}

private static AlarmPanel panel() {
	return new AlarmPanel(new String[] {"Time", "Blender", "Alarm"}, new int[] {100, 60, 150});
	}

@Test
public void rowsChangeAndReadBackThroughPanel() {
	AlarmPanel p = panel();
	p.addRow(new Object[] {"a", "1", "x"});
	p.addRow(new Object[] {"c", "3", "z"});
	p.insertRow(1, new Object[] {"b", "2", "y"});
	p.updateCell("Y", 1, 2);
	p.removeRow(0);

	assertEquals(2, p.getRowCount());
	assertEquals("b", p.getValueAt(0, 0));
	assertEquals("Y", p.getValueAt(0, 2));
	assertEquals("c", p.getValueAt(1, 0));
	assertEquals("z", p.getValueAt(1, 2));
	}

@Test
public void searchMatchesAllKeyColumnsOrReturnsMinusOne() {
	AlarmPanel p = panel();
	p.addRow(new Object[] {"t1", "3", "Low flow"});
	p.addRow(new Object[] {"t2", "3", "Hopper empty"});
	p.addRow(new Object[] {"t3", "3", "Hopper empty"});
	int[] keys = {1, 2};

	// Row 0 matches on the blender only, so the search goes on and stops at row 1.
	assertEquals(1, p.search(new Object[] {"3", "Hopper empty"}, keys));
	assertEquals(-1, p.search(new Object[] {"3", "Motor overload"}, keys));
	// Row 0 would match the one key column, but the lengths differ.
	assertEquals(-1, p.search(new Object[] {"3", "Low flow"}, new int[] {1}));
	}

@Test
public void rendererAlignsEachColumnAndShowsNullAsEmpty() {
	AlarmPanel p = panel();
	JTable table = p.getTable();
	// Every column, not only the last added, is drawn by the panel at its given width.
	for (int col = 0; col < 3; col++) {
		assertSame(p, table.getCellRenderer(0, col));
		}
	assertEquals(60, table.getColumnModel().getColumn(1).getPreferredWidth());
	p.setAlignmentAtCenter(1);
	p.setAlignmentAtRight(2);

	assertEquals(SwingConstants.CENTER, alignment(p, table, 1));
	assertEquals(SwingConstants.RIGHT, alignment(p, table, 2));
	// The label is shared, so column 0 must go back to the left after column 2.
	assertEquals(SwingConstants.LEFT, alignment(p, table, 0));

	JLabel label = (JLabel) p.getTableCellRendererComponent(table, null, false, false, 0, 0);
	assertEquals("", label.getText());
	}

private static int alignment(AlarmPanel p, JTable table, int col) {
	Component c = p.getTableCellRendererComponent(table, "x", false, false, 0, col);
	assertEquals("x", ((JLabel) c).getText());
	return ((JLabel) c).getHorizontalAlignment();
	}

@Test
public void lockColumnWidthPinsColumnAndIgnoresOutOfRange() {
	AlarmPanel p = panel();
	JTable table = p.getTable();
	p.lockColumnWidth(1, 80);

	TableColumn tc = table.getColumnModel().getColumn(1);
	assertEquals(80, tc.getMinWidth());
	assertEquals(80, tc.getPreferredWidth());
	assertEquals(80, tc.getMaxWidth());
	assertFalse(tc.getResizable());

	String before = widths(table);
	p.lockColumnWidth(-1, 40);
	p.lockColumnWidth(3, 40);
	assertEquals(before, widths(table));
	}

private static String widths(JTable table) {
	StringBuilder s = new StringBuilder();
	for (int col = 0; col < table.getColumnCount(); col++) {
		TableColumn tc = table.getColumnModel().getColumn(col);
		s.append(tc.getMinWidth()).append(' ').append(tc.getPreferredWidth()).append(' ')
			.append(tc.getMaxWidth()).append(' ').append(tc.getResizable()).append(';');
		}
	return s.toString();
	}

@Test
public void sizeColumnsToContentKeepsTimestampWidthAndFitsLongText() {
	AlarmPanel p = panel();
	String text = "Motor overload on feeder 2 after a long run at full speed";
	p.addRow(new Object[] {"9:15", "3", text});
	p.sizeColumnsToContent();

	JTable table = p.getTable();
	FontMetrics fm = table.getFontMetrics(table.getFont());
	int stamp = fm.stringWidth("Sep 21, 2026 12:59:59 PM");
	TableColumn first = table.getColumnModel().getColumn(0);
	assertTrue(first.getPreferredWidth() >= stamp);
	assertTrue(first.getMinWidth() >= stamp);

	// The alarm text is far wider than its header, so the column follows the text.
	assertTrue(table.getColumnModel().getColumn(2).getPreferredWidth() >= fm.stringWidth(text));
	}

}
