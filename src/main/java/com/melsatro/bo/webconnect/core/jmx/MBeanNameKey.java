package com.melsatro.bo.webconnect.core.jmx;

/**
 * One key=value property of an MBean object name.
 */
public final class MBeanNameKey {

    private final String key;
    private final String value;

    public MBeanNameKey(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String toSubObjectName() {
        return key + "=" + value;
    }
}
