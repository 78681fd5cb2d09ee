/*
 * Produces beans by calling a BeanFactory that resolveDependency fetches from the injector, and
 * caches the results through the transient context according to the scope. get must follow
 * resolveDependency, or beanFactory is still null.
 */
package com.melsatro.bo.webconnect.core.inject.binding;

import com.melsatro.bo.webconnect.core.inject.BeanFactory;
import com.melsatro.bo.webconnect.core.inject.InjectorImpl;
import com.melsatro.bo.webconnect.core.inject.Key;
import com.melsatro.bo.webconnect.core.inject.Scope;
import com.melsatro.bo.webconnect.core.inject.TransientBindingContext;

class BeanFactoryProvider<T> implements BindingProvider<T> {
    private final Class<? extends BeanFactory<T>> beanFactoryClass;
    private final Scope scope;
    private final Key<T> key;
    private BeanFactory<T> beanFactory;

    public BeanFactoryProvider(Key<T> key, Class<? extends BeanFactory<T>> beanFactoryClass, Scope scope) {
        this.beanFactoryClass = beanFactoryClass;
        this.scope = scope;
        this.key = key;
    }

    @Override
    public void resolveDependency(InjectorImpl injector) {
        this.beanFactory = injector.getInstance(beanFactoryClass);
    }

    @Override
    public Scope getScope() {
        return scope;
    }

    @Override
    public T get(TransientBindingContext context) {
        if(Scope.PROTOTYPE.equals(scope)) {
            return createInstance(context);
        } else {
            // Locking on the key makes the find, create and put sequence atomic for non-prototype
            // scopes, so two threads asking for one singleton do not both call create.
            synchronized (key) {
                return createInstance(context);
            }
        }
    }

    private T createInstance(TransientBindingContext context) {
        // For PROTOTYPE, findInstance returns null and putInstance does nothing, so every call
        // creates a new instance.
        T instance = context.findInstance(scope, key);

        if(instance != null) {
            return instance;
        }

        instance = beanFactory.create();
        context.putInstance(scope, key, instance);

        return instance;
    }
}
