package com.melsatro.bo.webconnect.core.util;

/**
 * A Runtime Exception wrapper for the {@link java.io.IOException} stack.
 */
public final class RuntimeIOException extends RuntimeException {
    
    public RuntimeIOException(Throwable cause) {
        super(cause);
    }
    
}
