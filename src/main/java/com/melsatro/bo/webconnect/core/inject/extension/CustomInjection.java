package com.melsatro.bo.webconnect.core.inject.extension;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an annotation type as a custom injection annotation.
 * <p/>
 * &#064;CustomInjection is one extension point of the IOC container, see more in {@link CustomInjectionProviderFactory}
 */
@Target(ElementType.ANNOTATION_TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface CustomInjection {
}
