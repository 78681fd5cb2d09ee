/*
 * Wraps the property text as a ClasspathResource and writes back its resourcePath, with no check
 * on the path in either direction.
 */
package com.melsatro.bo.webconnect.core.property.converter;

import com.melsatro.bo.webconnect.core.util.ClasspathResource;

public class ClasspathResourceConverter implements Converter<ClasspathResource> {

	@Override
	public ClasspathResource fromProperty(String property) {
		return new ClasspathResource(property);
	}

	@Override
	public String toProperty(ClasspathResource value) {
		return value.resourcePath();
	}

}
