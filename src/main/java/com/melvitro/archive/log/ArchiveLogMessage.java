/*
 * Buffers leveled lines for one action under a subject and writes them as a single log4j record.
 * The add methods convert java.util.logging levels to log4j levels and keep only the lines the
 * logger would accept. log() joins the kept lines and writes them at the highest level collected.
 * info() skips the buffer and writes at once. add and log are synchronized, so several threads can
 * add to one message.
 */
package com.melvitro.archive.log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.logging.Level;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

import com.melvitro.log.base.Action;

/**
 * Collects the lines of one operation under a subject and writes them through log4j
 * (logger "archive.&lt;action&gt;") when log() is called. info() writes at once.
 * It is also the output listener of filters, handles and delete handles.
 */
public class ArchiveLogMessage {

	private Action action;
	private String subject;
	private Logger logger;
	private ArrayList<Object[]> lines = new ArrayList<Object[]>();

	public ArchiveLogMessage(Action action, String subject) {
		this.action = action;
		this.subject = subject;
		this.logger = Logger.getLogger("archive." + action.getName());
	}

	/**
	 * Each java.util.logging level falls to the nearest threshold at or below it; CONFIG (700) is
	 * under INFO (800) but not under FINE (500), so it becomes DEBUG.
	 */
	private static org.apache.log4j.Level toLog4j(Level level) {
		int v = level.intValue();
		if (v >= Level.SEVERE.intValue()) return org.apache.log4j.Level.ERROR;
		if (v >= Level.WARNING.intValue()) return org.apache.log4j.Level.WARN;
		if (v >= Level.INFO.intValue()) return org.apache.log4j.Level.INFO;
		if (v >= Level.FINE.intValue()) return org.apache.log4j.Level.DEBUG;
		return org.apache.log4j.Level.TRACE;
	}

	public boolean shouldLog(Level level) {
		return logger.isEnabledFor(toLog4j(level));
	}

	public boolean shouldLogFine() {
		return shouldLog(Level.FINE);
	}

	private synchronized void add(Level level, String text) {
		// A line is filtered when it is added, so a later change of the logger's level does not
		// bring dropped lines back.
		if (shouldLog(level))
			lines.add(new Object[] { toLog4j(level), text });
	}

	public void addFinest(String text) {
		add(Level.FINEST, text);
	}

	public void addFine(String text) {
		add(Level.FINE, text);
	}

	public void addInfo(String text) {
		add(Level.INFO, text);
	}

	public void addWarn(String text) {
		add(Level.WARNING, text);
	}

	public void addError(String text) {
		add(Level.SEVERE, text);
	}

	public void addError(String text, Throwable t) {
		StringWriter sw = new StringWriter();
		// The full stack trace follows the text on new lines, all inside one buffered line.
		t.printStackTrace(new PrintWriter(sw));
		add(Level.SEVERE, text + "\n" + sw);
	}

	public void info(String text) {
		logger.info(action + " - " + text);
	}

	/** Writes everything collected since the last call, under the subject, at the highest level collected. */
	public synchronized void log() {
		// Nothing collected means no record at all, not even the subject.
		if (lines.isEmpty()) return;
		Priority max = org.apache.log4j.Level.TRACE;
		StringBuilder sb = new StringBuilder(action + " - " + subject);
		for (Object[] line : lines) {
			// The record's level rises to the highest level among the collected lines.
			if (((Priority) line[0]).isGreaterOrEqual(max)) max = (Priority) line[0];
			sb.append("\n  ").append(line[0]).append(' ').append(line[1]);
		}
		// The buffer is emptied, so the same object can collect and log again.
		lines.clear();
		logger.log(max, sb.toString());
	}
}
