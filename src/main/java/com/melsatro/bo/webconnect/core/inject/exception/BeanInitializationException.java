/*
 * Unchecked exception carrying both a message and the underlying cause, so callers need not
 * declare it.
 */
package com.melsatro.bo.webconnect.core.inject.exception;

public class BeanInitializationException extends RuntimeException {

    private static final long serialVersionUID = -4905150230585856116L;

    public BeanInitializationException(String message, Throwable cause) {
        super(message, cause);
    }
}
