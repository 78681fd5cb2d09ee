/*
 * Builds providers for injection points marked @Property. It resolves the target class, pairs it
 * with the property name in a PropertyKey, and for non-optional properties confirms at build time
 * that the binding context already holds a value. The returned PropertyProvider performs the
 * actual lookup later, at injection time.
 */
package com.melsatro.bo.webconnect.core.inject.property;

import com.melsatro.bo.webconnect.core.inject.InjectorBindingContext;
import com.melsatro.bo.webconnect.core.inject.Provider;
import com.melsatro.bo.webconnect.core.inject.exception.InvalidDeclarationException;
import com.melsatro.bo.webconnect.core.inject.exception.UnsatisfiedDependencyException;
import com.melsatro.bo.webconnect.core.inject.extension.CustomInjectionProviderFactory;
import com.melsatro.bo.webconnect.core.inject.point.InjectionPoint;
import com.melsatro.bo.webconnect.core.property.PropertyKey;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Factory to create <code>PropertyProvider</code>
 */
public class PropertyInjectionProviderFactory implements CustomInjectionProviderFactory {
    @Override
    public Provider create(InjectionPoint injectionPoint, InjectorBindingContext bindingContext) {
        Property property = injectionPoint.findAnnotation(Property.class);

        // The declared type is validated before the key is built, so an unsupported type fails
        // even when the property is optional.
        Class<?> rawType = resolvePropertyType(injectionPoint.type(), injectionPoint);

        String propertyKeyName = property.value();
        PropertyKey<?> key = new PropertyKey<>(propertyKeyName, rawType);

        // Optional properties skip this check, so a missing value only shows up when the provider
        // is later asked for it.
        if(!property.optional()) {
            checkContextHasProperty(key, injectionPoint, bindingContext);
        }

        return new PropertyProvider(key);
    }

    // injectionPoint for error output
    Class<?> resolvePropertyType(Type type, InjectionPoint injectionPoint) {
        // A plain class such as Integer or String is used as it is; a primitive such as int is
        // refused.
        if (type instanceof Class) {
            Class<?> clazz = (Class<?>)type;
            if (clazz.isPrimitive()) {
                throw new InvalidDeclarationException(String.format("@Property does not support primitive type," +
                        " use wrapper class instead for null friendly, e.g. Integer.class for int.class, injectionPoint=%s",
                        injectionPoint));
            }

            return clazz;
        }

        if (type instanceof ParameterizedType) {
            Type rawType = ((ParameterizedType)type).getRawType();
            // Only a parameterized Class, e.g. Class<? extends Foo>, is accepted here, and it
            // resolves to Class itself; other generic types such as List<String> fall through to
            // the error below.
            if (rawType.equals(Class.class)) {
                return (Class<?>)rawType;
            }
        }

        throw new InvalidDeclarationException("@Property does not support target type, targetType=" + type +
        ", injectionPoint=" + injectionPoint);
    }

    void checkContextHasProperty(PropertyKey<?> key, InjectionPoint injectionPoint, InjectorBindingContext bindingContext) {
        Object value = bindingContext.findProperty(key);
        // A null lookup result is treated as a missing property.
        if (value == null) {
            throw new UnsatisfiedDependencyException("can not find property, key=" + key + ", injectionPoint=" + injectionPoint);
        }
    }
}
