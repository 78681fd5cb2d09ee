/*
 * Identifies a bean by a reflection Type plus an optional name. Two keys are equal when both parts
 * are equal, which lets keys index the binding and instance maps. The static factories build keys
 * for classes, arbitrary types, and List or Map types made through Types.generic; T is never
 * checked against the stored type.
 */
package com.melsatro.bo.webconnect.core.inject;

import com.melsatro.bo.webconnect.core.inject.type.Types;
import com.melsatro.bo.webconnect.core.util.StringUtils;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

public final class Key<T> {
    final Type type;
    final String name;

    public static <T> Key<T> bean(Class<T> targetClass) {
        return bean(targetClass, null);
    }

    public static <T> Key<T> bean(Class<T> targetClass, String name) {
        return new Key<T>(targetClass, name);
    }

    public static <T> Key<T> type(Type type) {
        return type(type, null);
    }

    public static <T> Key<T> type(Type type, String name) {
        return new Key<T>(type, name);
    }

    public static <T> Key<List<T>> list(Class<T> itemClass) {
        return list(itemClass, null);
    }

    public static <T> Key<List<T>> list(Class<T> itemClass, String name) {
        return new Key<List<T>>(Types.generic(List.class, itemClass), name);
    }

    public static <K, V> Key<Map<K, V>> map(Class<K> keyClass, Class<V> itemClass) {
        return map(keyClass, itemClass, null);
    }

    public static <K, V> Key<Map<K, V>> map(Class<K> keyClass, Class<V> itemClass, String name) {
        return new Key<Map<K, V>>(Types.generic(Map.class, keyClass, itemClass), name);
    }

    public Key(Type type, String name) {
        this.type = type;
        // A name that fails StringUtils.hasText is stored as null, so such a key equals the
        // unnamed key of the same type.
        if (StringUtils.hasText(name)) this.name = name;
        else this.name = null;
    }

    @SuppressWarnings("unchecked")
    public Class<T> rawType() {
        // The cast is unchecked; it is correct only when T matches the stored type.
        return (Class<T>) Types.rawType(type);
    }

    public String name() {
        return name;
    }

    public boolean hasName() {
        return name != null;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(Types.toString(type));
        // For example, Key.bean(String.class, "main") prints Types.toString of the type followed
        // by (main).
        if (name != null) builder.append("(").append(name).append(")");
        return builder.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Key)) return false;

        Key key = (Key) o;

        if (name != null ? !name.equals(key.name) : key.name != null) return false;
        if (!type.equals(key.type)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = type.hashCode();
        // Combines both fields in step with equals; an unnamed key contributes 0 for the name.
        result = 31 * result + (name != null ? name.hashCode() : 0);
        return result;
    }
}
