package com.melsatro.bo.webconnect.core.util;

/**
 * Null-safe string helpers.
 */
public final class StringUtils {

    /**
     * @return false for null, an empty string or a string of whitespace only
     */
    public static boolean hasText(String text) {
        return text != null && !text.trim().isEmpty();
    }

    /**
     * Cuts the text to at most maxLength characters, without any suffix, so the result fits a
     * column of that length. Null stays null.
     */
    public static String truncate(String text, int maxLength) {
        if (text == null || text.length() <= maxLength) {
            return text;
        }
        return text.substring(0, maxLength);
    }

    /**
     * @return true when both are null or both hold the same characters
     */
    public static boolean equals(String text1, String text2) {
        return text1 == null ? text2 == null : text1.equals(text2);
    }

    private StringUtils() {
    }
}
