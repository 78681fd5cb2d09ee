/*
 * First fluent step: names the custom injection annotation and returns the step that accepts its
 * factory.
 */
package com.melsatro.bo.webconnect.core.inject.extension.configuration;

import java.lang.annotation.Annotation;

public interface CustomBindingBuilder {
    CustomBindingProviderFactoryBuilder annotatedWith(Class<? extends Annotation> customInjectionAnnotationClass);
}
