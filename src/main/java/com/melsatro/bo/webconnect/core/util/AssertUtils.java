/*
 * Static guards that all route through assertTrue, so every failed check throws
 * IllegalStateException with the caller's message. The class can not be instantiated.
 */
package com.melsatro.bo.webconnect.core.util;

/**
 * Checks for declarations and arguments. Each failed check throws an {@link IllegalStateException}
 * carrying the given message.
 */
public final class AssertUtils {

    public static void assertNotNull(Object value, String message) {
        assertTrue(value != null, message);
    }

    public static void assertNull(Object value, String message) {
        assertTrue(value == null, message);
    }

    public static void assertTrue(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }

    public static void assertFalse(boolean condition, String message) {
        // Negates and delegates, so assertFalse(x > 0, m) throws exactly when x is positive.
        assertTrue(!condition, message);
    }

    public static void assertHasText(String text, String message) {
        assertTrue(StringUtils.hasText(text), message);
    }

    private AssertUtils() {
    }
}
