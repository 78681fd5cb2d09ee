package com.melsatro.bo.webconnect.core.inject.property;

import com.melsatro.bo.webconnect.core.inject.extension.CustomInjection;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Property definition, indicate the field could hold property.
 */
@Target({ElementType.FIELD, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
@CustomInjection
public @interface Property {
    /**
     * The name of property.
     */
    String value();

    /**
     * Is optional or not, if optional and no property defined, <code>null</code> will be in field.
     */
    boolean optional() default false;
}
