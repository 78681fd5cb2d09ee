/*
 * Marker annotation with no attributes, kept at runtime for reflective lookup, and allowed only on
 * fields and methods.
 */
package com.melsatro.bo.webconnect.core.db;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target( { ElementType.FIELD, ElementType.METHOD } )
@Retention(RetentionPolicy.RUNTIME)
public @interface Transactional {

}
