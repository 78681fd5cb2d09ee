/*
 * Declares the injector's lookup interface: the getInstance overloads turn a class or Key into an
 * instance, createChildInjector builds a nested injector from extra modules, and the property
 * methods read configuration values.
 */
package com.melsatro.bo.webconnect.core.inject;

import com.melsatro.bo.webconnect.core.property.PropertyContext;
import com.melsatro.bo.webconnect.core.property.PropertyKey;
import com.melsatro.bo.webconnect.core.util.Visitor;

/**
 * similar to google guice injector, to inject necessary bean dependency by manually.
 */
public interface Injector {
    <T> T getInstance(Class<T> beanClass);

    <T> T getInstance(Key<T> key);

    <T> T getInstance(Key<T> key, CustomInjectionContext injectionContext);

    Injector createChildInjector(Module... modules);

    void visitProperties(Visitor<PropertyContext> visitor);

    <T> T getProperty(PropertyKey<T> key);
}
