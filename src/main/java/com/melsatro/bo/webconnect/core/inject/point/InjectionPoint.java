package com.melsatro.bo.webconnect.core.inject.point;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

/**
 * An interface representing a member or parameter that is eligible for injection.
 */
public interface InjectionPoint {
    /**
     * @return the type of the injectable;
     */
    Type type();

    /**
     * Find annotation on injection point .
     * @param annotation the annotation class.
     * @return <code>annotation</code> instance on method or method parameter.
     * - find param-level annotation
     * - find method level annotation
     */
    <T extends Annotation> T findAnnotation(Class<T> annotation);

    /**
     * @return the raw type of this injectable.
     */
    Class<?> rawType();

    /**
     * @return the custom injection annotation.
     */
    Annotation findCustomInjectionAnnotation();
}
