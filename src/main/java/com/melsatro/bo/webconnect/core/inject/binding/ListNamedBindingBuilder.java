/*
 * Entry step of a list binding, which accepts an optional name first.
 */
package com.melsatro.bo.webconnect.core.inject.binding;

public interface ListNamedBindingBuilder<T> extends ListItemBindingBuilder<T> {
    ListItemBindingBuilder<T> withName(String name);
}
