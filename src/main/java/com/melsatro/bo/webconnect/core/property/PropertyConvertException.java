package com.melsatro.bo.webconnect.core.property;

/**
 * Thrown when a property value can not be converted to the requested type.
 */
public class PropertyConvertException extends RuntimeException {

    private static final long serialVersionUID = 2613092452436519215L;

    public PropertyConvertException(String message) {
        super(message);
    }

    public PropertyConvertException(String message, Throwable cause) {
        super(message, cause);
    }
}
