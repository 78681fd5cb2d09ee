/*
 * Builds a List by asking one provider per item key, in item order, and caches the finished list
 * through the transient context under the list's own scope. resolveDependency must run before get,
 * because it looks up each item's provider from the injector. The returned list is unmodifiable.
 */
package com.melsatro.bo.webconnect.core.inject.binding;

import com.melsatro.bo.webconnect.core.inject.InjectorImpl;
import com.melsatro.bo.webconnect.core.inject.Key;
import com.melsatro.bo.webconnect.core.inject.Provider;
import com.melsatro.bo.webconnect.core.inject.Scope;
import com.melsatro.bo.webconnect.core.inject.TransientBindingContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ListBindingProvider<T> implements BindingProvider<List<T>> {
    final Key<List<T>> key;
    final List<Key<? extends T>> itemKeys;
    final Scope scope;
    List<Provider<? extends T>> providers;

    public ListBindingProvider(Key<List<T>> key, List<Key<? extends T>> itemKeys, Scope scope) {
        this.key = key;
        this.itemKeys = itemKeys;
        this.scope = scope;
    }

    @Override
    public void resolveDependency(InjectorImpl injector) {
        // The null guard keeps a second resolution call from rebuilding the providers list.
        if(providers == null) {
            providers = new ArrayList<>(itemKeys.size());
            for(Key<? extends T> itemKey: itemKeys) {
                providers.add(injector.getProvider(itemKey));
            }
        }
    }

    @Override
    public Scope getScope() {
        return scope;
    }

    @Override
    public List<T> get(TransientBindingContext context) {
        // Unlocked fast path: a cached list is returned without taking the key's monitor.
        List<T> instance = context.findInstance(scope, key);
        if(instance != null) {
            return instance;
        }

        if(Scope.PROTOTYPE.equals(scope)) {
            return createInstance(context);
        } else {
            synchronized (key) {
                return createInstance(context);
            }
        }
    }

    private List<T> createInstance(TransientBindingContext context) {
        // Checked again inside the lock because another thread may have stored the list between
        // the first check and acquiring the monitor.
        List<T> instance = context.findInstance(scope, key);
        if(instance != null) {
            return instance;
        }

        // An empty itemKeys gives an empty unmodifiable list.
        instance = new ArrayList<T>(providers.size());

        for(Provider<? extends T> provider: providers) {
            instance.add(provider.get(context));
        }

        instance = Collections.unmodifiableList(instance);
        context.putInstance(scope, key, instance);

        return instance;
    }
}
