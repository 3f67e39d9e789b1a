/*
 * Stand-in for the reports integration's framework (a host, not rebuilt): its log, on
 * java.util.logging under this class's name.
 */
package com.calvodex.zrmeinteg.common;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ZRLogger {

    private static final Logger LOGGER = Logger.getLogger(ZRLogger.class.getName());

    public static void log(Level level, String message) {
        LOGGER.log(level, message);
    }

    public static void log(Level level, String message, Throwable thrown) {
        LOGGER.log(level, message, thrown);
    }

    /** The message with its {0} replaced by the value. */
    public static void log(Level level, String message, Object value) {
        LOGGER.log(level, message, value);
    }
}
