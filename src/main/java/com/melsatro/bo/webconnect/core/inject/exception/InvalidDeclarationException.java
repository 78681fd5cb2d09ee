package com.melsatro.bo.webconnect.core.inject.exception;

/**
 * Unchecked; thrown when a bean, binding or annotation is declared in a way the injector can not
 * use.
 */
public class InvalidDeclarationException extends RuntimeException {

    private static final long serialVersionUID = -2290432906237409846L;

    public InvalidDeclarationException(String message) {
        super(message);
    }

    public InvalidDeclarationException(String message, Throwable cause) {
        super(message, cause);
    }
}
