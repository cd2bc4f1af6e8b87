/*
 * Exposes static logging calls for the quest code, each delegating to one logger that is picked
 * once when the class loads.
 */
package portal.quest;

import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.PatternLayout;

import portal.util.log.Logger;

public class Log {
	private static final String DEFAULT_LOGGER_NAME = "PortalQuest";
	private static Logger logger;

	static {
		// Falls back in three steps: the "PortalQuest" logger if it has an appender, else the
		// "debug" logger tagged PortalQuest, else a new logger given a console appender on
		// standard output at DEBUG level. Notes are gathered first and warned only after the
		// choice, so they go through whichever logger was chosen.
		String loggerName = DEFAULT_LOGGER_NAME;
		List<String> notes = new ArrayList<>();
		logger = Logger.getLogger(loggerName, "|", null, true);
		if (!logger.hasAppender()) {
			notes.add("No appender could be found for logger " + loggerName);
			loggerName = "debug";
			logger = Logger.getLogger(loggerName, " | ", DEFAULT_LOGGER_NAME, true);
			if (!logger.hasAppender()) {
				notes.add("No appender could be found for logger " + loggerName);
				notes.add("Use logger with tag " + DEFAULT_LOGGER_NAME);
				logger = Logger.getLogger("MissingPortalQuestLogger", " | ", DEFAULT_LOGGER_NAME, true);
				ConsoleAppender appender = new ConsoleAppender();
				logger.setEnable(true, Level.DEBUG);
				appender.setWriter(new OutputStreamWriter(System.out));
				appender.setLayout(new PatternLayout("%d{yyyy-MM-dd HH:mm:ss} %-5p %m%n"));
				logger.addAppender(appender);
			} else {
				notes.add("Use logger " + loggerName + " with tag " + DEFAULT_LOGGER_NAME);
			}
		} else {
			notes.add("Use logger " + loggerName);
		}
		for (String note : notes) {
			logger.warn(note);
		}
	}

	/**
	 * Each level method forwards its arguments unchanged to the chosen logger.
	 */
	public static void fatal(Object... obj) {
		logger.fatal(obj);
	}

	public static void error(Object... obj) {
		logger.error(obj);
	}

	public static void warn(Object... obj) {
		logger.warn(obj);
	}

	public static void info(Object... obj) {
		logger.info(obj);
	}

	public static void debug(Object... obj) {
		logger.debug(obj);
	}

	public static void trace(Object... obj) {
		logger.trace(obj);
	}

	/**
	 * The use checks let callers skip building log arguments when that level is off, as the quest
	 * code does before each debug call.
	 */
	public static boolean useFatal() {
		return logger.useFatal();
	}

	public static boolean useError() {
		return logger.useError();
	}

	public static boolean useWarn() {
		return logger.useWarn();
	}

	public static boolean useInfo() {
		return logger.useInfo();
	}

	public static boolean useDebug() {
		return logger.useDebug();
	}

	public static boolean useTrace() {
		return logger.useTrace();
	}

	public static void exception(Throwable cause, Object... obj) {
		logger.exception(cause, obj);
	}
}
