package com.melsatro.bo.webconnect.core.util;

import java.util.Calendar;
import java.util.Date;

/**
 * Date helpers working in the default time zone.
 */
public final class DateUtils {

    public static Calendar calendar(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }

    /**
     * @param calendarField
     *            a {@link Calendar} field, e.g. {@link Calendar#HOUR}
     * @param amount
     *            the amount to add, negative to go back
     * @return a new date; the given one is not changed
     */
    public static Date add(Date date, int calendarField, int amount) {
        Calendar calendar = calendar(date);
        calendar.add(calendarField, amount);
        return calendar.getTime();
    }

    private DateUtils() {
    }
}
