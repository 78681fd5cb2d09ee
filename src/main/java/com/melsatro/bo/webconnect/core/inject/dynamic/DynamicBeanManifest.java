/*
 * Holds what DynamicProviderFactory needs to build a provider: the key the bean is bound under,
 * the concrete class whose constructor, fields and methods are used, its scope, and the name
 * mapping consulted for @MappedName dependencies.
 */
package com.melsatro.bo.webconnect.core.inject.dynamic;

import com.melsatro.bo.webconnect.core.inject.Key;
import com.melsatro.bo.webconnect.core.inject.Scope;

import java.util.Map;

public class DynamicBeanManifest<T> {
    public final Key<T> key;
    public final Class<? extends T> targetClass;
    public final Scope scope;
    public final Map<String, String> dependencyMapping;

    public DynamicBeanManifest(Key<T> key,
                               Class<? extends T> targetClass,
                               Scope scope,
                               Map<String, String> dependencyMapping) {
        this.key = key;
        this.targetClass = targetClass;
        this.scope = scope;
        this.dependencyMapping = dependencyMapping;
    }
}
