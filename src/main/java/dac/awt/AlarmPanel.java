/*
 * Wraps a read-only Swing table in a scroll pane and serves as the renderer for every column, so
 * each cell is drawn by one shared label with per-column alignment. The constructor builds a
 * non-editable model, adds the headers, then assigns renderer and preferred width column by
 * column; rows then flow in through methods that pass straight to the model. Layout methods switch
 * between fixed widths with a horizontal scrollbar and widths that fill the viewport, and
 * sizeColumnsToContent measures header and cell text. The alignment array is shared between the
 * alignment setters and the renderer.
 */
package dac.awt;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.util.Arrays;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class AlarmPanel extends JPanel implements TableCellRenderer {

private static final long serialVersionUID = 2933160948901807084L;

private JScrollPane pane;
private DefaultTableModel tableModel;
private String[] columnNames;
protected int[] columnAlignment;
protected JLabel returnLabel = new JLabel();

/**
 * columnWidth needs at least as many entries as columnHeaders, since it is indexed by header
 * position.
 */
public AlarmPanel(String[] columnHeaders, int[] columnWidth) {
	super(new BorderLayout());

	tableModel = new DefaultTableModel() {
		private static final long serialVersionUID = 2775907449678604488L;
		// Every cell reports non-editable, so contents change only through updateCell and the row
		// methods.
		public boolean isCellEditable(int row, int col) {
			return false;
			}
		};

	// createTable runs inside this constructor, so an override runs before the subclass's own
	// fields are initialised.
	JTable table = createTable(tableModel);
	pane = new JScrollPane(table);

	columnAlignment = new int[columnHeaders.length];
	Arrays.fill(columnAlignment, SwingConstants.LEFT);

	columnNames = new String[columnHeaders.length];
	for (int i = 0; i < columnNames.length; i++) {
		columnNames[i] = columnHeaders[i];
		tableModel.addColumn(columnNames[i]);
		}
	// Each addColumn rebuilds the table's columns, so they are set up once all are added.
	for (int i = 0; i < columnNames.length; i++) {
		table.getColumn(columnNames[i]).setCellRenderer(this);
		table.getColumn(columnNames[i]).setPreferredWidth(columnWidth[i]);
		}

	// Fixed column order keeps the renderer's view column index equal to the model index used for
	// columnAlignment.
	table.getTableHeader().setReorderingAllowed(false);

	// By default, horizontal scrollbar is shown as needed and last column does not fill viewport width
	table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
	pane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);

	pane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
	add(pane);
	}

//-----------------------------------------------------------------------------
// The following can be overridden in derived classes to (for example)
// have alternate row cell renderers, etc.
//-----------------------------------------------------------------------------

protected JTable createTable(DefaultTableModel model) {
	return new JTable(model);
	}

protected JTable getTable() {
	// The table is kept only as the viewport's view, so this cast holds as long as nothing
	// replaces that view.
	return (JTable) pane.getViewport().getView();
	}

public void setColumnsFillWidth(boolean fillWidth) {
	JTable table = (JTable) pane.getViewport().getView();
	if (fillWidth) {
		table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
		pane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		}
	else {
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		pane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		}
	}

public void setLastColumnFillsWidth() {
	JTable table = (JTable) pane.getViewport().getView();
	table.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
	pane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
	}

public void lockColumnWidth(int col, int width) {
	JTable table = (JTable) pane.getViewport().getView();
	// An out-of-range column is ignored without error.
	if (col < 0 || col >= table.getColumnCount()) {
		return;
		}
	TableColumn tc = table.getColumnModel().getColumn(col);
	// Equal min, preferred and max widths plus no resizing pin the column even under fill-width
	// modes.
	tc.setMinWidth(width);
	tc.setPreferredWidth(width);
	tc.setMaxWidth(width);
	tc.setResizable(false);
	}

//-----------------------------------------------------------------------------
// sizeColumnsToContent - Size all columns to show all their contents
// including the column headers.  The horizontal scrollbar is shown for
// when the net width is wider than the viewport.  The first column is
// forced to be wide enough for timestamps in the form:
// "Sep 21, 2026 12:59:59 PM".
//-----------------------------------------------------------------------------

public void sizeColumnsToContent() {
	JTable table = (JTable) pane.getViewport().getView();
	table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
	pane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
	FontMetrics	valFM = table.getFontMetrics(table.getFont());
	FontMetrics	hdrFM = table.getTableHeader().getFontMetrics(table.getTableHeader().getFont());
	// Padding is four space widths; with a 4-pixel space that adds 16 pixels to every measured
	// width.
	int extra = 4 * valFM.charWidth(' ');  // column buffer space in pixels

	// minimum first column width within which a timestamp is not truncated:
	int minFirstWidth = valFM.stringWidth("Sep 21, 2026 12:59:59 PM") + extra;

	for (int col = 0; col < table.getColumnCount(); col++) {
		TableColumn tc = table.getColumnModel().getColumn(col);
		// Each column starts at its header width and grows to its widest non-null cell text; e.g.
		// header 50, cells 80 and 120, padding 16 gives 136.
		int w = hdrFM.stringWidth(table.getColumnName(col)) + extra;
		for (int row = 0; row < table.getRowCount(); row++) {
			Object value = table.getValueAt(row, col);
			if (value != null) {
				int n = valFM.stringWidth(value.toString()) + extra;
				if (n > w) {
					w = n;
					}
				}
			}
		// The first column is raised to at least the width of a sample timestamp string.
		if (col == 0 && w < minFirstWidth) {
			w = minFirstWidth;
			}
		tc.setPreferredWidth(w);
		if (col == 0) {
			tc.setMinWidth(minFirstWidth);  // ensure no horizontal drag can reduce the timestamp to truncation point
			}
		}
	// Relayout and revalidate make the new preferred widths take effect immediately.
	table.doLayout();
	pane.revalidate();
	}

//-----------------------------------------------------------------------------

public Object getValueAt(int row, int col) {
	return tableModel.getValueAt(row, col);
	}

public int getRowCount() {
	return tableModel.getRowCount();
	}

/**
 * Zero clears all rows; a larger count appends rows of nulls, which the renderer shows as empty
 * text.
 */
public void setRowCount(int n) {
	tableModel.setRowCount(n);
	}

public void addRow (Object[] row) {
	tableModel.addRow (row);
	}

public void insertRow(int row, Object[] data) {
	tableModel.insertRow(row, data);
	}

public void removeRow(int row) {
	tableModel.removeRow(row);
	}

public void updateCell(Object value, int row, int col) {
	tableModel.setValueAt (value, row, col);
	}

/**
 * Returns the index of the first row whose key columns all equal the given values, or -1 if none
 * match or the array lengths differ; e.g. values {"A", 3} with keys {0, 2} matches a row with "A"
 * in column 0 and 3 in column 2. Key cells are compared with equals, so they must be non-null.
 */
public int search(Object[] values, int[] keyColumns) {
	if (values.length != keyColumns.length) {
		return -1;
		}
	int row = -1;
	for (int i = 0; i < tableModel.getRowCount(); i++) {
		if (tableModel.getValueAt(i, keyColumns[0]).equals(values[0])) {
			row = i;
			for (int j = 1; j < keyColumns.length; j++) {
				if (!tableModel.getValueAt(i, keyColumns[j]).equals(values[j])) {
					// A mismatch on any later key resets row so the outer loop moves on.
					row =  -1;
					break;
					}
				}
			if(row >= 0) {
				break;
				}
			}
		}
	return row;
	}

private void setHorizontalAlignment(int column, int alignment) {
	columnAlignment[column] = alignment;
	}

public void setAlignmentAtCenter(int column) {
	setHorizontalAlignment(column, SwingConstants.CENTER);
	}

public void setAlignmentAtRight(int column) {
	setHorizontalAlignment(column, SwingConstants.RIGHT);
	}

public void setBackgroundColors(Color color) {
	// Only the empty viewport area below the rows takes this colour, because the renderer always
	// paints cells white.
	pane.getViewport().setBackground(color);
	}

// Define Alarm Card Renderer

public Component getTableCellRendererComponent (JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col) {
	// One label is reused for every cell, so each property is reset on every call; selection and
	// focus are ignored, so selected rows look the same.
	returnLabel.setOpaque(true);
	returnLabel.setHorizontalAlignment(columnAlignment[col]);

	returnLabel.setBackground(Color.WHITE);
	returnLabel.setForeground(Color.BLACK);
	returnLabel.setFont(table.getFont());
	returnLabel.setText(value == null ? "" : value.toString());
	return returnLabel;
	}

}
