/*
 * Renders a throwable's stack trace, with its causes, as a string.
 */
package com.melsatro.bo.webconnect.core.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class ExceptionUtils {

    /**
     * @return the text {@link Throwable#printStackTrace()} would print
     */
    public static String stackTrace(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        // The PrintWriter wraps the StringWriter directly, so the text is already there without
        // flushing.
        return writer.toString();
    }

    private ExceptionUtils() {
    }
}
