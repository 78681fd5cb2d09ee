/*
 * Unchecked exception for a failure inside this application, made with a message and, optionally,
 * the exception that caused it.
 */
package com.melsatro.bo.webconnect.core.platform.exception;

/**
 * A service inside this application failed.
 */
public class InternalServiceException extends RuntimeException {

    private static final long serialVersionUID = 6643102988261754021L;

    public InternalServiceException(String message) {
        super(message);
    }

    public InternalServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
