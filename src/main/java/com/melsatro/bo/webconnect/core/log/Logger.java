package com.melsatro.bo.webconnect.core.log;

/**
 * A simple logger interface.
 */
public interface Logger {

    /**
     * Logs message.
     *
     * @param message The message to log
     */
    void log(String message);

    /**
     * Logs message and exception.
     *
     * @param message   The message to log
     * @param exception An optional exception to include in the log
     */
    void log(String message, Throwable exception);

    /**
     * Logs message.
     *
     * @param fromClass The class from which the log message is being logged
     * @param message   The message to log
     */
    void log(Class fromClass, String message);

    /**
     * Logs message and exception.
     *
     * @param fromClass The class from which the log message is being logged
     * @param message   The message to log
     * @param exception An optional exception to include in the log
     */
    void log(Class fromClass, String message, Throwable exception);
}
