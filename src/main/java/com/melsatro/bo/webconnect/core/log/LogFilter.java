package com.melsatro.bo.webconnect.core.log;

/**
 * A log filter is responsible for convert any log message.
 */
public interface LogFilter {

    /**
     * Convert the log message.
     *
     * @param fromClass The class from which the log message is being logged
     * @param message   The original log message
     * @return The converted message to log
     */
    String filter(Class fromClass, String message);
}
