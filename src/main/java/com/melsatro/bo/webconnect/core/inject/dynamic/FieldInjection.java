/*
 * Pairs a field with its value provider; inject asks the provider for a value in the given context
 * and writes it into the instance.
 */
package com.melsatro.bo.webconnect.core.inject.dynamic;

import com.melsatro.bo.webconnect.core.inject.Provider;
import com.melsatro.bo.webconnect.core.inject.TransientBindingContext;

import java.lang.reflect.Field;

class FieldInjection {
    final Field field;
    final Provider valueProvider;

    FieldInjection(Field field, Provider valueProvider) {
        this.field = field;
        this.valueProvider = valueProvider;
    }

    void inject(Object instance, TransientBindingContext context) throws IllegalAccessException {
        field.set(instance, valueProvider.get(context));
    }
}
