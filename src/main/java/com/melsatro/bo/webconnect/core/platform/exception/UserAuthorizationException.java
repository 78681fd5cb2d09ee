package com.melsatro.bo.webconnect.core.platform.exception;

/**
 * The caller is not authenticated or not allowed to do what it asked.
 */
public class UserAuthorizationException extends RuntimeException {

    private static final long serialVersionUID = 3307469151406318726L;

    public UserAuthorizationException(String message) {
        super(message);
    }

    public UserAuthorizationException(String message, Throwable cause) {
        super(message, cause);
    }

    public UserAuthorizationException(Throwable cause) {
        super(cause);
    }
}
