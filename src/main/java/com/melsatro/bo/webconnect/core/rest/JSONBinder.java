/*
 * Binds one bean class to and from JSON with Jackson, using JAXB annotations in place of Jackson's
 * own, and wraps Jackson's IOExceptions in RuntimeIOException.
 */
package com.melsatro.bo.webconnect.core.rest;

import com.melsatro.bo.webconnect.core.util.RuntimeIOException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.module.jaxb.JaxbAnnotationIntrospector;

import java.io.IOException;

public final class JSONBinder<T> {

	private final Class<T> beanClass;

	public static <T> JSONBinder<T> binder(Class<T> beanClass) {
		return new JSONBinder<T>(beanClass);
	}
	
	private JSONBinder(Class<T> beanClass) {
		this.beanClass = beanClass;
	}

	public T fromJSON(String json) {
		// A new ObjectMapper is built and configured on every call, so no mapper state carries
		// over between calls.
		ObjectMapper mapper = new ObjectMapper();
		mapper.setAnnotationIntrospector(new JaxbAnnotationIntrospector());
		
		try {
			return mapper.readValue(json, beanClass);
		} catch (IOException e) {
			throw new RuntimeIOException(e);
		}
	}

	public String toJSON(T object) {
		ObjectMapper mapper = new ObjectMapper();
		mapper.setAnnotationIntrospector(new JaxbAnnotationIntrospector());
		
		try {
			return mapper.writeValueAsString(object);
		} catch (IOException e) {
			throw new RuntimeIOException(e);
		}
	}

}
