/*
 * Wraps a DynamicBeanManifest and lazily obtains the real provider from the injector in
 * resolveDependency. get delegates to that provider, so get must only be called after
 * resolveDependency.
 */
package com.melsatro.bo.webconnect.core.inject.binding;

import com.melsatro.bo.webconnect.core.inject.InjectorImpl;
import com.melsatro.bo.webconnect.core.inject.Provider;
import com.melsatro.bo.webconnect.core.inject.Scope;
import com.melsatro.bo.webconnect.core.inject.TransientBindingContext;
import com.melsatro.bo.webconnect.core.inject.dynamic.DynamicBeanManifest;

public class BeanBindingProvider<T> implements BindingProvider<T> {
    final DynamicBeanManifest<T> manifest;
    Provider<T> provider;

    public BeanBindingProvider(DynamicBeanManifest<T> manifest) {
        this.manifest = manifest;
    }

    @Override
    public void resolveDependency(InjectorImpl injector) {
        // The null check means repeated resolution calls create the dynamic provider only once.
        if(provider == null)
            provider = injector.createDynamicProvider(manifest);
    }

    @Override
    public Scope getScope() {
        return this.manifest.scope;
    }

    @Override
    public T get(TransientBindingContext context) {
        return provider.get(context);
    }
}
