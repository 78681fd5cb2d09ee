/*
 * Registry mapping each custom injection annotation class to the one factory that builds providers
 * for it. Registration through addBinding rejects a second factory for the same annotation, and
 * lookup through findProviderFactory returns null for an annotation that was never bound.
 */
package com.melsatro.bo.webconnect.core.inject.extension;

import com.melsatro.bo.webconnect.core.inject.exception.InvalidDeclarationException;

import java.lang.annotation.Annotation;
import java.util.HashMap;
import java.util.Map;

public class CustomInjectionBindings {

    final Map<Class<? extends Annotation>, CustomInjectionProviderFactory> customInjectionProviderFactories =
            new HashMap<Class<? extends Annotation>, CustomInjectionProviderFactory>();

    public CustomInjectionProviderFactory findProviderFactory(Class<? extends Annotation> annotationClass) {
        return customInjectionProviderFactories.get(annotationClass);
    }

    public void addBinding(Class<? extends Annotation> customInjectionAnnotationClass,
                           CustomInjectionProviderFactory customInjectionProviderFactory) {
        // The put runs before the duplicate check, so when the exception is thrown the map already
        // holds the new factory in place of the previous one.
        CustomInjectionProviderFactory previousProviderFactory =
                customInjectionProviderFactories.put(customInjectionAnnotationClass, customInjectionProviderFactory);

        // check and stop immediately
        if (previousProviderFactory != null) {
            throw new InvalidDeclarationException(String.format("custom injection annotation has been put, annotationClass=%s, " +
                    "previousProviderFactory=%s",
                    customInjectionAnnotationClass,
                    previousProviderFactory.getClass().getName()));
        }
    }
}
