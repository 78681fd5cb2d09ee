package com.melsatro.bo.webconnect.core.jmx;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a public method as a JMX operation; names must be unique per bean.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface MBeanOperation {

    /**
     * name of the MBeanOperation; when empty, the method name is used
     */
    public String name() default "";

    /**
     * description of the MBeanOperation
     */
    public String description() default "";
}
