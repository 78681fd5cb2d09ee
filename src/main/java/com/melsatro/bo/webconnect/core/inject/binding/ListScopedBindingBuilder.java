/*
 * Final step of a list binding chain, setting its scope.
 */
package com.melsatro.bo.webconnect.core.inject.binding;

import com.melsatro.bo.webconnect.core.inject.Scope;

public interface ListScopedBindingBuilder<T> {
    void asSingleton();

    void in(Scope injectionScope);
}
