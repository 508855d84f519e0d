package de.dalvarix.usbaudio.util;

import java.util.ArrayList;

/**
 * A small logging facility with an internal message buffer of the last lines
 * (500 by default).
 * 
 * Use getInstance() to retrieve the singleton and use then one of info, warn,
 * error as public methods to store a message.
 *
 * getLines() retrieves the whole buffer for a text view or further
 * processing.
 * 
 */
public class LogBuffer {

	private final ArrayList<String> lines;
	/**
	 * Changing this affects later trimming but not the capacity of an instance that already
	 * exists.
	 */
	private static int maxLines = 500;
	private static LogBuffer instance;

	private LogBuffer() {
		lines = new ArrayList<String>(maxLines);
	}

	private void append(String line) {
		// Once the buffer has grown past maxLines, the oldest line is dropped before the new one
		// is added. Each line is also echoed to standard output.
		if (lines.size() > maxLines) {
			lines.remove(0);
		}
		lines.add(line);
		System.out.println(line);
	}

	/**
	 * The instance is created on the first call and shared afterwards.
	 */
	public static LogBuffer getInstance() {
		if (instance == null) {
			instance = new LogBuffer();
		}
		return instance;
	}

	public static void setMaxLines(int lines) {
		maxLines = lines;
	}
	
	public void clear() {
		lines.clear();
	}

	public void error(String line) {
		append("E:" + line);
	}

	public String[] getLines() {
		return lines.toArray(new String[lines.size()]);
	}

	public void info(String line) {
		append("I:" + line);
	}

	public void warn(String line) {
		append("W:" + line);
	}

}
