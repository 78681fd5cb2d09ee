package com.melsatro.bo.webconnect.core.log;

/**
 * A default log filter that filters nothing.
 */
public class DefaultLogFilter implements LogFilter {

    public String filter(Class fromClass, String message) {
        // The message is returned unchanged, including null.
        return message;
    }
}
