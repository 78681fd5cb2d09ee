/*
 * Describes a single field as an injection target, answering type and annotation queries directly
 * from that Field through reflection.
 */
package com.melsatro.bo.webconnect.core.inject.point;

import com.melsatro.bo.webconnect.core.inject.extension.CustomInjection;
import com.melsatro.bo.webconnect.core.inject.type.Types;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Type;

/**
 * The field injection point.
 */
public class FieldInjectionPoint implements InjectionPoint {
    public FieldInjectionPoint(Field field) {
        this.field = field;
    }

    @Override
    public Type type() {
        return Types.getFieldType(field);
    }

    @Override
    public  <T extends Annotation> T findAnnotation(Class<T> annotationClass) {
        return field.getAnnotation(annotationClass);
    }

    @Override
    public Class<?> rawType() {
        // The raw class is derived from type() rather than stored, so both stay consistent for the
        // same field.
        return Types.rawType(type());
    }

    @Override
    public Annotation findCustomInjectionAnnotation() {
        Annotation[] annotations = field.getAnnotations();
        // Returns the first annotation, in the order getAnnotations reports them, whose own type
        // carries @CustomInjection; a field marked @Property matches because Property is
        // meta-annotated that way. Null means the field has none.
        for (Annotation annotation : annotations) {
            if (annotation.annotationType().isAnnotationPresent(CustomInjection.class)) {
                return annotation;
            }
        }

        return null;
    }

    @Override
    public String toString() {
        return field.toString();
    }

    private final Field field;
}
