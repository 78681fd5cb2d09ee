/*
 * Stores bean instances per Key for one Scope value. The first instance put for a key stays and
 * later puts for it are ignored. getInstance returns null when nothing is stored, and match tells
 * callers whether this store serves a given scope.
 */
package com.melsatro.bo.webconnect.core.inject;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class BindingScope {
    final ConcurrentMap<Key, Object> instances = new ConcurrentHashMap<Key, Object>();
    final Scope scope;

    public BindingScope(Scope scope) {
        this.scope = scope;
    }

    public <T> T getInstance(Key<T> key) {
        // safe to cast, from key, we can infer a unique bean with checked type.
        @SuppressWarnings("unchecked")
        T instance = (T) instances.get(key);

        return instance;
    }

    public <T> void putInstance(Key<T> key, T instance) {
        instances.putIfAbsent(key, instance);
    }

    public boolean match(Scope scope) {
        return this.scope.equals(scope);
    }
}
