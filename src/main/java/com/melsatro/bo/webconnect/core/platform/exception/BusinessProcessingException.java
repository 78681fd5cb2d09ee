package com.melsatro.bo.webconnect.core.platform.exception;

/**
 * The request was valid but a business rule rejected it.
 */
public class BusinessProcessingException extends RuntimeException {

    private static final long serialVersionUID = 8818546404826431573L;

    public BusinessProcessingException(String message) {
        super(message);
    }

    public BusinessProcessingException(String message, Throwable cause) {
        super(message, cause);
    }
}
