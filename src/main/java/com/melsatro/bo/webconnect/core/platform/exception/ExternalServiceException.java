package com.melsatro.bo.webconnect.core.platform.exception;

/**
 * A service outside this application failed or answered wrongly.
 */
public class ExternalServiceException extends RuntimeException {

    private static final long serialVersionUID = 1470297712536087562L;

    public ExternalServiceException(String message) {
        super(message);
    }

    public ExternalServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
