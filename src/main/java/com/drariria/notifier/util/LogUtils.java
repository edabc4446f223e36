package com.drariria.notifier.util;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Hands out the commons-logging loggers of the notifier.
 */
public class LogUtils {

    /**
     * Static helpers only; never instantiated.
     */
    private LogUtils() {
    }

    public static Log getLogger(Class<?> clazz) {
        return LogFactory.getLog(clazz);
    }
}
