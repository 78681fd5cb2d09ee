package com.melsatro.bo.webconnect.core.util;

/**
 * Measures the time since it was created.
 */
public final class StopWatch {

    private final long startTime = System.currentTimeMillis();

    /**
     * @return the milliseconds passed since construction
     */
    public long elapsedTime() {
        return System.currentTimeMillis() - startTime;
    }
}
