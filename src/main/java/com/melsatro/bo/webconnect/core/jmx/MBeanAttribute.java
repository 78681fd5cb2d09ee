package com.melsatro.bo.webconnect.core.jmx;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Goes on a getter or setter; a getter and setter resolving to the same name form one attribute.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface MBeanAttribute {

    /**
     * Name of the Attribute; when empty, it is derived from the method name
     */
    public String name() default "";

    /**
     * a description of the Attribute
     */
    public String description() default "";
}
