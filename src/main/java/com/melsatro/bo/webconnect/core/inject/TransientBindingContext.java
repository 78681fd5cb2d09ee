/*
 * Routes instance lookups and stores by scope during bean creation. Prototype scope neither finds
 * nor stores. Singleton scope goes to the parent InjectorBindingContext, and any other scope goes
 * to the first matching transient scope of the custom context. Property lookups prefer the custom
 * context's override properties and fall back to the parent.
 */
package com.melsatro.bo.webconnect.core.inject;

import com.melsatro.bo.webconnect.core.property.PropertyKey;

// when create a bean, injector put dependencies into transient binding context.
// and can  find dependencies from transient binding context
public class TransientBindingContext {
    final InjectorBindingContext parent;
    private final CustomInjectionContext customContext;

    public TransientBindingContext(InjectorBindingContext parent, CustomInjectionContext customContext) {
        this.parent = parent;
        this.customContext = customContext;
    }

    /**
     * Linear search that returns the first transient scope whose match accepts the given scope, or
     * null when none does.
     */
    BindingScope getBindingScope(Scope scope) {
        for(BindingScope bindingScope: customContext.transientScopes) {
            if(bindingScope.match(scope)) {
                return bindingScope;
            }
        }

        return null;
    }

    public <T> T findInstance(Scope scope, Key<T> key) {
        if(Scope.PROTOTYPE.equals(scope)) {
            return null;
        }

        if(Scope.SINGLETON.equals(scope)) {
            return parent.findSingletonInstance(key);
        }

        // A scope with no matching transient scope finds nothing here, and putInstance silently
        // drops its instance, so such beans are rebuilt on every request.
        BindingScope bindingScope = getBindingScope(scope);
        if(bindingScope == null)
            return null;
        else
            return bindingScope.getInstance(key);
    }

    public <T> void putInstance(Scope scope, Key<T> key, T instance) {
        if(Scope.PROTOTYPE.equals(scope)) {
            return;
        }

        if(Scope.SINGLETON.equals(scope)) {
            parent.putSingletonInstance(key, instance);
        } else {
            BindingScope bindingScope = getBindingScope(scope);
            if(bindingScope == null)
                return;
            else
                bindingScope.putInstance(key, instance);
        }
    }

    public <T> T findProperty(PropertyKey<T> key) {
        T value = null;
        if(customContext.overrideProperties != null) {
            value = customContext.overrideProperties.get(key);
        }

        // A null override, whether the map is missing or the key is absent, falls through to the
        // parent, so an override cannot hide a parent value with null.
        if(value != null) {
            return value;
        }

        return parent.findProperty(key);
    }
}
