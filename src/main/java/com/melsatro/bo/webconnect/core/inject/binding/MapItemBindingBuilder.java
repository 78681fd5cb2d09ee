/*
 * Builder step adding one map entry bound to an implementation class.
 */
package com.melsatro.bo.webconnect.core.inject.binding;

public interface MapItemBindingBuilder<T, V> extends MapScopedBindingBuilder<T, V> {
    MapItemBindingBuilder<T, V> addItem(T key, Class<? extends V> implementation);
}
