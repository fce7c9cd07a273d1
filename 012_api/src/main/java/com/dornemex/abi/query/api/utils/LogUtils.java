/*
 * Static wrappers around one log4j logger. Debug output is written only when debug level is
 * enabled for that logger.
 */
package com.dornemex.abi.query.api.utils;

import org.apache.log4j.Logger;

public class LogUtils {
    /**
     * Every message goes to the single "com.dornemex.abi.query" logger.
     */
    private final static Logger logger = Logger.getLogger("com.dornemex.abi.query");

    public static void error(String message) {
        logger.error(message);
    }

    public static void error(String message, Throwable ex) {
        logger.error(message, ex);
    }

    public static boolean isDebugEnabled() {
        return logger.isDebugEnabled();
    }

    public static void debug(String message) {
        if (isDebugEnabled()) {
            logger.debug(message);
        }
    }

    /**
     * String.format is applied to the arguments before debug(String) checks the level.
     */
    public static void debug(String format, Object... params) {
        debug(String.format(format, params));
    }
}
