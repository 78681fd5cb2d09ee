package com.melsatro.bo.webconnect.core.util;

/**
 * A holder for a value declared once during configuration, e.g. in a service description. Until
 * {@link #set(Object)} is called it holds null; a later call replaces the value.
 */
public final class ReadOnly<T> {

    private T value;

    public void set(T value) {
        this.value = value;
    }

    /**
     * @return the value, or null when unset
     */
    public T value() {
        return value;
    }

    public boolean assigned() {
        return value != null;
    }

    /**
     * @return false when unset, otherwise whether the value equals the given one
     */
    public boolean valueEquals(T expected) {
        return value != null && value.equals(expected);
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
