package com.melsatro.bo.webconnect.core.http;

/**
 * Unchecked so callers of the HTTP clients need not declare IO failures.
 */
public class HTTPException extends RuntimeException {

    public HTTPException(String message) {
        super(message);
    }

    public HTTPException(Throwable cause) {
        super(cause);
    }

}
