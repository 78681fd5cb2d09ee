package com.melsatro.bo.webconnect.core.inject.binding;

import com.melsatro.bo.webconnect.core.inject.InjectorImpl;
import com.melsatro.bo.webconnect.core.inject.Provider;
import com.melsatro.bo.webconnect.core.inject.Scope;

public interface BindingProvider<T> extends Provider<T> {
    /**
     * resolves the dependencies this provider needs from the injector
     * @param injector
     */
    void resolveDependency(InjectorImpl injector);
    /**
     * Scope in which get() caches its result. Prototype means nothing is cached.
     */
    Scope getScope();
}
