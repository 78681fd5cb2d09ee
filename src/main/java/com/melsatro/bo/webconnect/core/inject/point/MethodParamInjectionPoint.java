/*
 * Describes one parameter of a method as an injection target, identified by the method and a
 * zero-based parameter index. Lookups search the parameter first and fall back to the method, so a
 * method-level annotation applies to every parameter that lacks its own.
 */
package com.melsatro.bo.webconnect.core.inject.point;

import com.melsatro.bo.webconnect.core.inject.extension.CustomInjection;
import com.melsatro.bo.webconnect.core.inject.type.Types;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Type;

/**
 * The method param injection point.
 */
public class MethodParamInjectionPoint implements InjectionPoint {
    /**
     * Created by InjectionPointScanner with indices from 0 up to the parameter count minus one,
     * which keeps the parameter-annotation array lookups in range.
     */
    MethodParamInjectionPoint(Method method, int paramIndex) {
        this.method = method;
        this.paramIndex = paramIndex;
    }

    @Override
    public Type type() {
        return Types.getMethodParamType(method, paramIndex);
    }

    @Override
    public  <T extends Annotation> T findAnnotation(Class<T> annotationClass) {
        // find param-level annotation
        Annotation[] annotations = method.getParameterAnnotations()[paramIndex];
        for (Annotation annotation : annotations) {
            if (annotation.annotationType().equals(annotationClass)) {
                return annotationClass.cast(annotation);
            }
        }

        // find method level annotation
        return method.getAnnotation(annotationClass);
    }

    @Override
    public Class<?> rawType() {
        return Types.rawType(type());
    }

    @Override
    public Annotation findCustomInjectionAnnotation() {
        // Uses the same parameter-then-method order as findAnnotation, but matches any annotation
        // whose type is meta-annotated with @CustomInjection.
        Annotation[] annotations = method.getParameterAnnotations()[paramIndex];
        for (Annotation annotation : annotations) {
            if (annotation.annotationType().isAnnotationPresent(CustomInjection.class)) {
                return annotation;
            }
        }

        annotations = method.getAnnotations();
        for (Annotation annotation : annotations) {
            if (annotation.annotationType().isAnnotationPresent(CustomInjection.class)) {
                return annotation;
            }
        }

        return null;
    }

    @Override
    public String toString() {
        // For example, the second parameter prints as params[1]@ followed by the method signature.
        return String.format("params[%d]@%s", paramIndex, method);
    }

    final Method method;

    final int paramIndex;
}
