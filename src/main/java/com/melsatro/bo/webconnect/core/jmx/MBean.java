/*
 * Class-level annotation whose value becomes the MBean description in AnnotationMBean, read only
 * from the bean's own class.
 */
package com.melsatro.bo.webconnect.core.jmx;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface MBean {

    public String value() default "";
}
