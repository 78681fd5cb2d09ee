/*
 * Two-way mapping between a configuration property string and a typed value, implemented once per
 * supported type.
 */
package com.melsatro.bo.webconnect.core.property.converter;

public interface Converter<T> {

	T fromProperty(String property);
	
	String toProperty(T value);
	
}
