/*
 * Converts values of one target class to and from XML text through a single XMLBinder, which is
 * created in the constructor and reused for every call.
 */
package com.melsatro.bo.webconnect.core.property.converter;

import com.melsatro.bo.webconnect.core.xml.XMLBinder;

public class XMLConverter<T> implements Converter<T> {
	
	final XMLBinder<T> binder;

	public XMLConverter(Class<T> targetClass) {
		this.binder = XMLBinder.binder(targetClass);
	}

	@Override
	public T fromProperty(String property) {
		return binder.fromXML(property);
	}

	@Override
	public String toProperty(T value) {
		return binder.toXML(value);
	}

}
