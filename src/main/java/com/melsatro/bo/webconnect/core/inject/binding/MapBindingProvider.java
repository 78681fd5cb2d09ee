/*
 * Builds a read-only map whose values come from other bindings, with the same keys as the
 * configured item-key map. resolveDependency must run before get: it turns each item key into a
 * provider through the injector, and it does this only once. get returns a map already stored in
 * the context for this scope and key. Otherwise it builds one and stores it. Prototype scope
 * builds without locking. Other scopes lock on the key and check the context again inside the
 * lock.
 */
package com.melsatro.bo.webconnect.core.inject.binding;

import com.melsatro.bo.webconnect.core.inject.InjectorImpl;
import com.melsatro.bo.webconnect.core.inject.Key;
import com.melsatro.bo.webconnect.core.inject.Provider;
import com.melsatro.bo.webconnect.core.inject.Scope;
import com.melsatro.bo.webconnect.core.inject.TransientBindingContext;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MapBindingProvider<T, V> implements BindingProvider<Map<T, V>> {
    final Map<T, Key<? extends V>> itemKeys;
    final Scope scope;
    final Key<Map<T, V>> key;

    Map<T, Provider<? extends V>> providers;

    public MapBindingProvider(Key<Map<T, V>> key, Map<T, Key<? extends V>> itemKeys, Scope scope) {
        this.scope = scope;
        this.itemKeys = itemKeys;
        this.key = key;
    }

    @Override
    public void resolveDependency(InjectorImpl injector) {
        // The null check keeps the first provider map on repeated calls; createInstance reads
        // providers, so this must run before any get.
        if (providers == null) {
            providers = new HashMap<>(itemKeys.size());
            for (Map.Entry<T, Key<? extends V>> entry : itemKeys.entrySet()) {
                providers.put(entry.getKey(), injector.getProvider(entry.getValue()));
            }
        }
    }

    @Override
    public Scope getScope() {
        return scope;
    }


    @Override
    public Map<T, V> get(TransientBindingContext context) {
        Map<T, V> instance = context.findInstance(scope, key);
        if (instance != null) {
            return instance;
        }

        // Prototype instances are not shared, so no lock is needed.
        if (Scope.PROTOTYPE.equals(scope)) {
            return createInstance(context);
        }

        // A second thread waiting here finds the first thread's map through the recheck in
        // createInstance instead of building another.
        synchronized (key) {
            return createInstance(context);
        }

    }

    private Map<T, V> createInstance(TransientBindingContext context) {
        // Repeated inside the lock, because another thread may have stored the map between the
        // check in get and taking the lock.
        Map<T, V> instance = context.findInstance(scope, key);
        if (instance != null) {
            return instance;
        }

        instance = new HashMap<>(providers.size());
        for (Map.Entry<T, Provider<? extends V>> entry : providers.entrySet()) {
            instance.put(entry.getKey(), entry.getValue().get(context));
        }

        // Stored read-only before returning, so later lookups in the same scope reuse it.
        instance = Collections.unmodifiableMap(instance);
        context.putInstance(scope, key, instance);
        return instance;
    }
}
