/*
 * Fluent step for appending list items, by class or by key, before an optional scope.
 */
package com.melsatro.bo.webconnect.core.inject.binding;

import com.melsatro.bo.webconnect.core.inject.Key;

import java.util.List;

public interface ListItemBindingBuilder<T> extends ListScopedBindingBuilder<List<T>> {
    ListItemBindingBuilder<T> addItem(Class<? extends T> itemClass);

    ListItemBindingBuilder<T> addItem(Key<? extends T> itemKey);
}
