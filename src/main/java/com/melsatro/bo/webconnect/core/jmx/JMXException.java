/*
 * Unchecked wrapper used by the JMX classes for checked JMX and IO failures.
 */
package com.melsatro.bo.webconnect.core.jmx;

public class JMXException extends RuntimeException {

    public JMXException(Throwable cause) {
        super(cause);
    }
}
