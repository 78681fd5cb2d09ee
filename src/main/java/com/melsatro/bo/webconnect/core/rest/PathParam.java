/*
 * Runtime-retained marker for fields and parameters, flagged with CustomInjection so the injector
 * handles them as custom injection points.
 */
package com.melsatro.bo.webconnect.core.rest;

import com.melsatro.bo.webconnect.core.inject.extension.CustomInjection;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.FIELD, ElementType.PARAMETER })
@Retention(RetentionPolicy.RUNTIME)
@CustomInjection
public @interface PathParam {
	
	// Has no default value, so every use must supply a name.
	String name();

}
