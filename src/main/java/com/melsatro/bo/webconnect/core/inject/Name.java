/*
 * Runtime-retained annotation carrying one string value, allowed on fields and parameters.
 */
package com.melsatro.bo.webconnect.core.inject;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.FIELD, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
public @interface Name {
    String value();
}
