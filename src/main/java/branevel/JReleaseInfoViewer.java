/*
 * Creates an instance of a release-info class through its no-argument constructor and reads each
 * qualifying getter into a map sorted by property name. showText prints that map as an aligned
 * two-column table. showInfo shows the same map in a read-only Swing JTable, and prints it as text
 * if anything fails. Each show call builds a new instance and a new map.
 */
package branevel;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.TreeMap;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

/**
 * Shows every property of a release-info class (its public get and is methods without arguments,
 * sorted by property name) as a two-column table, in a window or as text.
 */
class JReleaseInfoViewer {

	/**
	 * The class needs an accessible no-argument constructor, otherwise getProperties throws.
	 */
	private Class<?> releaseInfoClass;

	public JReleaseInfoViewer(Class<?> releaseInfoClass) {
		this.releaseInfoClass = releaseInfoClass;
	}

	private TreeMap<String, String> getProperties() throws Exception {
		Object info = releaseInfoClass.getDeclaredConstructor().newInstance();
		TreeMap<String, String> props = new TreeMap<String, String>();
		for (Method m : releaseInfoClass.getMethods()) {
			String name = m.getName();
			int prefix = name.startsWith("get") ? 3 : name.startsWith("is") ? 2 : 0;
			// Bare "get" or "is", methods with parameters, static methods and getClass from Object
			// are skipped.
			if (prefix == 0 || name.length() == prefix || m.getParameterCount() != 0
					|| Modifier.isStatic(m.getModifiers()) || m.getDeclaringClass() == Object.class)
				continue;
			// The prefix is cut off and the next letter lowered, so "getBuildDate" becomes
			// "buildDate".
			String prop = Character.toLowerCase(name.charAt(prefix)) + name.substring(prefix + 1);
			// String.valueOf turns a null result into "null" instead of throwing.
			props.put(prop, String.valueOf(m.invoke(info)));
		}
		return props;
	}

	private String getTitle(TreeMap<String, String> props) {
		return props.get("project") + " " + props.get("version") + " - Release Information";
	}

	/** Prints the title and the table to stdout. */
	public void showText() throws Exception {
		TreeMap<String, String> props = getProperties();
		// The first column is as wide as the longest name, and never narrower than the 8
		// characters of "Property"; a longest name of 11 characters gives "%-11s  %s%n".
		int width = "Property".length();
		for (String prop : props.keySet())
			width = Math.max(width, prop.length());
		String format = "%-" + width + "s  %s%n";
		System.out.println(getTitle(props));
		System.out.printf(format, "Property", "Value");
		for (String prop : props.keySet())
			System.out.printf(format, prop, props.get(prop));
	}

	/** Opens a window with the table; prints it as text when there is no display. */
	public void showInfo() throws Exception {
		final TreeMap<String, String> props = getProperties();
		try {
			// Throwing here sends a headless JVM into the text fallback below.
			if (GraphicsEnvironment.isHeadless())
				throw new IllegalStateException("no display");
			// The window is built on the event thread, and the caller waits until it is built;
			// errors thrown there are caught below.
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					String[][] rows = new String[props.size()][];
					int i = 0;
					for (String prop : props.keySet())
						rows[i++] = new String[] { prop, props.get(prop) };
					JTable table = new JTable(rows, new String[] { "Property", "Value" });
					table.setEnabled(false);
					JFrame frame = new JFrame(getTitle(props));
					frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
					frame.getContentPane().add(new JScrollPane(table));
					// The viewport is 520 pixels wide and tall enough for every row, so pack()
					// sizes the frame with no scrolling.
					table.setPreferredScrollableViewportSize(new Dimension(520, table.getRowHeight() * rows.length));
					frame.pack();
					frame.setLocationRelativeTo(null);
					frame.setVisible(true);
				}
			});
		} catch (Throwable t) {
			// Any failure, including a wrapped one from invokeAndWait, is reported and then the
			// text output is printed.
			System.out.println("Release information window not available (" + t + "), text follows.");
			showText();
		}
	}
}
