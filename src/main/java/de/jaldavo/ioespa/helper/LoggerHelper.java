/*
 * Static logging helpers: getLogger wraps SLF4J, and updateLogLevel casts the root logger to
 * Logback to change its level at runtime, so it needs Logback as the SLF4J backend.
 */
package de.jaldavo.ioespa.helper;

import ch.qos.logback.classic.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LoggerHelper {

	private LoggerHelper() {
	}

	public static Logger getLogger(Class<?> clazz) {
		return LoggerFactory.getLogger(clazz);
	}

	/**
	 * Setzt das Log-Level des Root-Loggers, unbekannte Werte ergeben DEBUG
	 */
	public static void updateLogLevel(String logLevelStr) {
		ch.qos.logback.classic.Logger rootLogger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
		rootLogger.setLevel(Level.toLevel(logLevelStr, Level.DEBUG));
	}
}
