package dac.awt;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Example that shows an AlarmPanel with a few alarms in a window.
 */
public class AlarmPanelExample {

public static void main(String[] args) {
	// Swing components are built and shown on the event thread.
	SwingUtilities.invokeLater(AlarmPanelExample::show);
	}

private static void show() {
	String[] headers = {"Time", "Blender", "Alarm"};
	int[] widths = {100, 60, 150};
	AlarmPanel alarms = new AlarmPanel(headers, widths);

	alarms.addRow(new Object[] {"Dec 18, 2026 9:15:02 AM", "3", "Low flow"});
	alarms.addRow(new Object[] {"Dec 18, 2026 9:47:31 AM", "1", "High temperature"});
	alarms.addRow(new Object[] {"Dec 18, 2026 10:02:10 AM", "12", "Hopper empty"});
	alarms.addRow(new Object[] {"Dec 18, 2026 11:26:45 AM", "7", "Motor overload on feeder 2"});

	// Blender numbers sit in the middle of their column; every column is as wide as its text.
	alarms.setAlignmentAtCenter(1);
	alarms.sizeColumnsToContent();

	JFrame frame = new JFrame("Alarms");
	frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	frame.add(alarms);
	frame.setSize(520, 200);
	frame.setLocationRelativeTo(null);
	frame.setVisible(true);
	}

}
