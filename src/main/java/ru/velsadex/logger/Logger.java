package ru.velsadex.logger;

import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Patterns are java.text.MessageFormat patterns; java.util.logging fills in the arguments and
 * keeps a pattern it cannot format (a null one included) as it is.
 */
public final class Logger {
	private static final java.util.logging.Logger LOG = java.util.logging.Logger.getLogger("ru.velsadex");

	private Logger() {
		// Helper class
	}

	public static void warn(String pattern, Object... args) {
		LOG.log(Level.WARNING, pattern, args);
	}

	public static void error(String pattern, Object... args) {
		LOG.log(Level.SEVERE, pattern, args);
	}

	public static void error(String pattern, Throwable t, Object... args) {
		LogRecord record = new LogRecord(Level.SEVERE, pattern);
		record.setLoggerName(LOG.getName());
		record.setParameters(args);
		record.setThrown(t);
		LOG.log(record);
	}
}
