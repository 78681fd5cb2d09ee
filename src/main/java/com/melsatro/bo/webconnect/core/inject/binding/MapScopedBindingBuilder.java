/*
 * Last builder step, choosing the scope of a map binding.
 */
package com.melsatro.bo.webconnect.core.inject.binding;

import com.melsatro.bo.webconnect.core.inject.Scope;

public interface MapScopedBindingBuilder<T, V> {
    void asSingleton();

    void in(Scope scope);
}
