/*
 * Keeps one injector level's bean providers in two maps: predefined bindings that modules
 * register, and dynamic bindings that InjectorImpl.getProvider adds while lookups run, which is
 * why the dynamic map is concurrent. After the modules have configured the context,
 * resolveBindings lets each predefined provider resolve its dependencies and then asks every
 * singleton-scoped one for its value.
 */
package com.melsatro.bo.webconnect.core.inject;

import com.melsatro.bo.webconnect.core.inject.binding.BindingProvider;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BeanBindings {
    // bindings registered by modules
    final Map<Key, BindingProvider> predefinedBindings = new HashMap<Key, BindingProvider>();

    // bindings which will be added by runtime
    final Map<Key, Provider> dynamicBindings = new ConcurrentHashMap<Key, Provider>();

    // find provider from dynamic bindings
    public <T> Provider<T> findDynamicProvider(Key<T> key) {
        return dynamicBindings.get(key);
    }

    // find provider from static bindings
    <T> BindingProvider<T> findPredefinedProvider(Key<T> key) {
        return predefinedBindings.get(key);
    }

    /**
     * Key<? super T> lets a provider of a subtype be registered under a supertype key; an existing
     * binding for the same key is replaced.
     */
    public <T> void addPredefinedBinding(Key<? super T> key, BindingProvider<T> provider) {
        predefinedBindings.put(key, provider);
    }

    public <T> void addDynamicBinding(Key<T> key, Provider<T> provider) {
        dynamicBindings.put(key, provider);
    }

    // link type with existed type
    public void alias(Key newKey, Key existedKey) {
        // Searches only this level's predefined map, not a parent's; both keys then share one
        // provider object.
        BindingProvider provider = findPredefinedProvider(existedKey);
        if (provider == null) {
            throw new IllegalArgumentException("can not find existed key, key=" + existedKey);
        }
        addPredefinedBinding(newKey, provider);
    }

    // try to resolve all bindings, then initialize singleton objects
    void resolveBindings(InjectorImpl injector) {
        // All providers resolve their dependencies before any singleton is requested, so no
        // singleton is built while another provider is still unresolved.
        for (BindingProvider bindingProvider : predefinedBindings.values()) {
            bindingProvider.resolveDependency(injector);
        }
        initializeSingletons(injector.bindingContext);
    }

    // initialize all singleton objects
    private void initializeSingletons(InjectorBindingContext bindingContext) {
        TransientBindingContext context = new TransientBindingContext(bindingContext, new CustomInjectionContext());
        for (BindingProvider predefinedBinding : predefinedBindings.values()) {
            if (Scope.SINGLETON.equals(predefinedBinding.getScope())) {
                // The returned value is discarded; the call is made only for what get does at
                // startup.
                predefinedBinding.get(context);
            }
        }
    }
}
