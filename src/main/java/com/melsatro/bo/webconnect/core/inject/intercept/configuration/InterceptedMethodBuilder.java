package com.melsatro.bo.webconnect.core.inject.intercept.configuration;

import java.lang.annotation.Annotation;

/**
 * Marks every method carrying the given annotation as intercepted; the interceptor is supplied
 * through the returned builder.
 */
public interface InterceptedMethodBuilder {
    /**
     * Declare all methods which are annotated with this annotation to by intercepted by <code>MethodInterceptor</code>.
     * MethodInterceptors which perform the <code>method</code> must be configured in same builder.
     * @param annotationClass the annotation should be configured on method
     * @return the <code>InterceptorBindingBuilder</code>
     */
    InterceptorBindingBuilder annotatedWith(Class<? extends Annotation> annotationClass);
}
