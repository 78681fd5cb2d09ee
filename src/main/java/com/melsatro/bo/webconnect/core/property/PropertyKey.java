package com.melsatro.bo.webconnect.core.property;

import java.util.Date;

/**
 * A typed property name: the name is the key in a {@link PropertyContext}, the target class is the
 * type its text is converted to on read.
 */
public final class PropertyKey<T> {

    public static PropertyKey<String> stringKey(String name) {
        return new PropertyKey<String>(name, String.class);
    }

    public static PropertyKey<Boolean> booleanKey(String name) {
        return new PropertyKey<Boolean>(name, Boolean.class);
    }

    public static PropertyKey<Integer> intKey(String name) {
        return new PropertyKey<Integer>(name, Integer.class);
    }

    public static PropertyKey<Long> longKey(String name) {
        return new PropertyKey<Long>(name, Long.class);
    }

    public static PropertyKey<Date> dateKey(String name) {
        return new PropertyKey<Date>(name, Date.class);
    }

    private final String name;
    private final Class<T> targetClass;

    public PropertyKey(String name, Class<T> targetClass) {
        this.name = name;
        this.targetClass = targetClass;
    }

    public String name() {
        return name;
    }

    public Class<T> targetClass() {
        return targetClass;
    }

    @Override
    public String toString() {
        return name;
    }
}
