package com.melsatro.bo.webconnect.core.util;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Text conversions that fall back to a default value instead of throwing.
 */
public final class Convert {

    static final String DATE_TIME_PATTERN = "MM/dd/yyyy'T'HH:mm:ss";
    static final String DATE_PATTERN = "MM/dd/yyyy";

    /**
     * @return the date and time in <code>MM/dd/yyyy'T'HH:mm:ss</code>, or the default when the text
     *         is null, blank or not exactly in that form
     */
    public static Date toDateTime(String text, Date defaultValue) {
        return toDate(text, DATE_TIME_PATTERN, defaultValue);
    }

    /**
     * @return the date in <code>MM/dd/yyyy</code>, or the default when the text is null, blank or
     *         not exactly in that form
     */
    public static Date toDate(String text, Date defaultValue) {
        return toDate(text, DATE_PATTERN, defaultValue);
    }

    private static Date toDate(String text, String pattern, Date defaultValue) {
        if (!StringUtils.hasText(text)) {
            return defaultValue;
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        Date date = format.parse(text, position);
        if (date == null || position.getIndex() != text.length()) {
            return defaultValue;
        }
        return date;
    }

    /**
     * @param pattern
     *            a {@link SimpleDateFormat} pattern
     */
    public static String toString(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }

    /**
     * @return the decimal number, or the default when the text is null or not a number
     */
    public static Integer toInt(String text, Integer defaultValue) {
        try {
            return Integer.valueOf(text);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private Convert() {
    }
}
