/*
 * Writes platform messages to the java.util.logging logger named com.drariria: errors at SEVERE
 * and information at INFO, optionally with a throwable.
 */
package com.drariria.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 平台日志
 */
public final class Log {
	private static final Logger log = Logger.getLogger("com.drariria");

	public static void error(String msg) {
		log.severe(msg);
	}

	public static void error(String msg, Throwable e) {
		log.log(Level.SEVERE, msg, e);
	}

	public static void info(String msg, Throwable e) {
		log.log(Level.INFO, msg, e);
	}
}
