package com.melsatro.bo.webconnect.core.inject;

import com.melsatro.bo.webconnect.core.property.PropertyContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Per-call injection state. InjectorImpl.getInstance appends a scope on every call, so reusing one
 * context makes this list grow.
 */
public class CustomInjectionContext {
    // transient injection beans' binding scope, these bindings will only be valid for current injection
    final List<BindingScope> transientScopes = new ArrayList<BindingScope>();

    // override properties for current injection
    PropertyContext overrideProperties;

    // add custom scope
    public void addCustomScope(BindingScope bindingScope) {
        transientScopes.add(bindingScope);
    }

    public void setOverrideProperties(PropertyContext overrideProperties) {
        this.overrideProperties = overrideProperties;
    }
}
