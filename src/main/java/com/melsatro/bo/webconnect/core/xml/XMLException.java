package com.melsatro.bo.webconnect.core.xml;

/**
 * Unchecked wrapper for XML parsing, binding and validation failures.
 */
public final class XMLException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public XMLException(Throwable cause) {
        super(cause);
    }

    public XMLException(String message) {
        super(message);
    }
}
