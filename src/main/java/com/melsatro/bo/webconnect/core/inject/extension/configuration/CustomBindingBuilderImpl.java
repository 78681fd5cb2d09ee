/*
 * Fluent builder for one custom binding: annotatedWith records and checks the annotation, by
 * records the factory, and createBindings writes the pair into a CustomInjectionBindings. The same
 * object plays both fluent steps, so the calls must come in that order, with createBindings last.
 */
package com.melsatro.bo.webconnect.core.inject.extension.configuration;

import com.melsatro.bo.webconnect.core.inject.exception.InvalidDeclarationException;
import com.melsatro.bo.webconnect.core.inject.extension.CustomInjection;
import com.melsatro.bo.webconnect.core.inject.extension.CustomInjectionBindings;
import com.melsatro.bo.webconnect.core.inject.extension.CustomInjectionProviderFactory;
import com.melsatro.bo.webconnect.core.util.AssertUtils;

import java.lang.annotation.Annotation;

public class CustomBindingBuilderImpl implements CustomBindingBuilder, CustomBindingProviderFactoryBuilder {

    Class<? extends Annotation> customInjectionAnnotationClass;
    CustomInjectionProviderFactory customInjectionProviderFactory;

    @Override
    public CustomBindingProviderFactoryBuilder annotatedWith(
            Class<? extends Annotation> customInjectionAnnotationClass) {
        // The field is set before the check, so after a rejected annotation it still holds that
        // class.
        this.customInjectionAnnotationClass = customInjectionAnnotationClass;

        // check annotation class declaration ASAP
        if (!customInjectionAnnotationClass.isAnnotationPresent(CustomInjection.class)) {
            throw new InvalidDeclarationException("annotatedWith requires annotation with @CustomInjection, " +
                    "annotationClass=" + customInjectionAnnotationClass);
        }

        return this;
    }

    @Override
    public void by(CustomInjectionProviderFactory customInjectionProviderFactory) {
        this.customInjectionProviderFactory = customInjectionProviderFactory;
    }

    public void createBindings(CustomInjectionBindings customInjectionBindings) {
        // Fails here when by() was never called; calling createBindings twice with the same
        // bindings fails in addBinding as a duplicate.
        AssertUtils.assertNotNull(customInjectionProviderFactory, "customProviderFactory is not set, calling by() is required");
        customInjectionBindings.addBinding(customInjectionAnnotationClass, customInjectionProviderFactory);
    }
}
