package com.melsatro.bo.webconnect.core.platform.exception;

/**
 * The request itself is wrong, e.g. bad content or a missing security header.
 */
public class InvalidRequestException extends RuntimeException {

    private static final long serialVersionUID = 5402216519938474081L;

    public InvalidRequestException(String message) {
        super(message);
    }

    public InvalidRequestException(String message, Throwable cause) {
        super(message, cause);
    }
}
