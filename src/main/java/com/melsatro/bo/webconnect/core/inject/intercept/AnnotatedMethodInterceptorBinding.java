/*
 * Pairs an annotation with an interceptor class and decides, per method, whether that interceptor
 * applies: a method matches when the annotation sits directly on that method.
 */
package com.melsatro.bo.webconnect.core.inject.intercept;

import com.melsatro.bo.webconnect.core.inject.exception.InvalidDeclarationException;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class AnnotatedMethodInterceptorBinding {
    private final Class<? extends Annotation> annotationClass;
    private final Class<? extends MethodInterceptor> interceptorClass;

    public AnnotatedMethodInterceptorBinding(Class<? extends Annotation> annotationClass, Class<? extends MethodInterceptor> interceptorClass) {
        this.annotationClass = annotationClass;
        this.interceptorClass = interceptorClass;
    }

    public boolean accept(Method method) {
        boolean accept = method.isAnnotationPresent(annotationClass);

        // do consistency check between private method and interception to stop invalid scenario
        if (accept && Modifier.isPrivate(method.getModifiers())) {
            throw new InvalidDeclarationException(String.format("private method can not be intercepted, method=%s",
                    method.getDeclaringClass().getName() + "." + method.getName()));
        }

        return accept;
    }

    public Class<? extends MethodInterceptor> getInterceptorClass() {
        return interceptorClass;
    }

}
