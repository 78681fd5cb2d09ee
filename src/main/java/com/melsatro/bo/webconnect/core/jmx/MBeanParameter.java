/*
 * Names and describes one operation parameter in the MBeanOperationInfo built by MBeanMethod. name
 * has no default, so every use must set it.
 */
package com.melsatro.bo.webconnect.core.jmx;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface MBeanParameter {

    public String name();

    public String description() default "";
}
