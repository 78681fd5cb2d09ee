/*
 * Supplies the value of one property by looking up its key in the transient binding context on
 * every get call, so no value is cached between injections.
 */
package com.melsatro.bo.webconnect.core.inject.property;

import com.melsatro.bo.webconnect.core.inject.Provider;
import com.melsatro.bo.webconnect.core.inject.TransientBindingContext;
import com.melsatro.bo.webconnect.core.property.PropertyKey;

/**
 * Property provider for injectable to resolve field value.
 */
public class PropertyProvider implements Provider {
    public PropertyProvider(PropertyKey<?> key) {
        this.key = key;
    }

    @Override
    public Object get(TransientBindingContext context) {
        return context.findProperty(key);
    }

    private final PropertyKey<?> key;
}
