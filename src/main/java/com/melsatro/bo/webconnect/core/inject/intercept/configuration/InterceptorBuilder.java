/*
 * Collects one annotation-to-interceptor pairing through a fluent two-step call,
 * annotatedWith(...).by(...), then turns it into an AnnotatedMethodInterceptorBinding added to an
 * InterceptorBindings. Both steps should run before createBindings, which reads whatever the two
 * fields hold at that moment.
 */
package com.melsatro.bo.webconnect.core.inject.intercept.configuration;

import com.melsatro.bo.webconnect.core.inject.intercept.AnnotatedMethodInterceptorBinding;
import com.melsatro.bo.webconnect.core.inject.intercept.InterceptorBindings;
import com.melsatro.bo.webconnect.core.inject.intercept.MethodInterceptor;

import java.lang.annotation.Annotation;

/**
 * The interceptor builder.
 */
public class InterceptorBuilder implements InterceptedMethodBuilder, InterceptorBindingBuilder {

    private Class<? extends Annotation> annotationClass;

    private Class<? extends MethodInterceptor> interceptorClass;

    @Override
    public InterceptorBindingBuilder annotatedWith(Class<? extends Annotation> annotationClass) {
        this.annotationClass = annotationClass;
        // Returns itself so the caller can finish the pairing with by on the same object.
        return this;
    }

    @Override
    public void by(Class<? extends MethodInterceptor> interceptorClass) {
        this.interceptorClass = interceptorClass;
    }

    /**
     * Calling annotatedWith or by again before this replaces the earlier value, so each call adds
     * one binding built from the latest pair.
     */
    public void createBindings(InterceptorBindings interceptorBindings) {
        interceptorBindings.addBinding(new AnnotatedMethodInterceptorBinding(annotationClass, interceptorClass));
    }
}
