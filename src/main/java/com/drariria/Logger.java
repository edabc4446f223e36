/*
 * Writes page and utility error messages at WARNING level to the java.util.logging logger
 * "com.drariria", optionally with a throwable.
 */
package com.drariria;

import java.util.logging.Level;

/**
 * 页面和工具类的错误日志
 */
public final class Logger {
    private static final java.util.logging.Logger log = java.util.logging.Logger.getLogger("com.drariria");

    public static void log(String msg) {
        log.warning(msg);
    }

    public static void log(String msg, Throwable e) {
        log.log(Level.WARNING, msg, e);
    }
}
