/*
 * Builder entry step that may set a name before items.
 */
package com.melsatro.bo.webconnect.core.inject.binding;

public interface MapNamedBindingBuilder<T, V> extends MapItemBindingBuilder<T, V> {
    MapItemBindingBuilder withName(String name);
}
