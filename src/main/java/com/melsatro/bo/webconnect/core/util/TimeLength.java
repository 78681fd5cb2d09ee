package com.melsatro.bo.webconnect.core.util;

/**
 * An immutable length of time, held in milliseconds. {@link #ZERO} is used as "no timeout".
 */
public final class TimeLength {

    public static final TimeLength ZERO = new TimeLength(0);

    public static TimeLength milliseconds(long milliseconds) {
        return new TimeLength(milliseconds);
    }

    public static TimeLength seconds(long seconds) {
        return new TimeLength(seconds * 1000);
    }

    public static TimeLength minutes(long minutes) {
        return seconds(minutes * 60);
    }

    private final long milliseconds;

    private TimeLength(long milliseconds) {
        this.milliseconds = milliseconds;
    }

    public long toMilliseconds() {
        return milliseconds;
    }

    /**
     * @return the whole seconds, rounded down
     */
    public long toSeconds() {
        return milliseconds / 1000;
    }
}
