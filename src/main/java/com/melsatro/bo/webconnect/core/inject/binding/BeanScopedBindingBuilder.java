package com.melsatro.bo.webconnect.core.inject.binding;

import com.melsatro.bo.webconnect.core.inject.Scope;

/**
 * Final step choosing the scope. If it is never called, the binding stays prototype.
 */
public interface BeanScopedBindingBuilder<T> {
    void asSingleton();

    void in(Scope injectionScope);

    // maps a dependency key of the bean to another dependency key
    BeanScopedBindingBuilder<T> mapDependency(String actualKey, String dependencyKey);
}
