/*
 * Unchecked exception that carries only a message, with no cause attached.
 */
package com.melsatro.bo.webconnect.core.inject.exception;

public class UnsatisfiedDependencyException extends RuntimeException {

    private static final long serialVersionUID = -136368425166952807L;

    public UnsatisfiedDependencyException(String message) {
        super(message);
    }

}
