/*
 * Wraps one ready-made value as a singleton-scoped binding: get returns that same value for every
 * context, and resolveDependency does nothing because the value is already built.
 */
package com.melsatro.bo.webconnect.core.inject;

import com.melsatro.bo.webconnect.core.inject.binding.BindingProvider;

public class InstanceProvider<T> implements BindingProvider<T> {
    final T value;

    public InstanceProvider(T value) {
        this.value = value;
    }

    @Override
    public T get(TransientBindingContext bindingContext) {
        return value;
    }

    @Override
    public void resolveDependency(final InjectorImpl injector) {
        // do nothing
    }

    @Override
    public Scope getScope() {
        return Scope.SINGLETON;
    }
}
