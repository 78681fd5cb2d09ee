/*
 * Maps a fully qualified class name to the loaded Class through Class.forName and back through
 * getName, wrapping a missing class in PropertyConvertException.
 */
package com.melsatro.bo.webconnect.core.property.converter;

import com.melsatro.bo.webconnect.core.property.PropertyConvertException;

public class ClassConverter implements Converter<Class> {

	@Override
	public Class fromProperty(String property) {
		try {
			// forName also initializes the class, so its static initializers run when the property
			// is read.
			return Class.forName(property);
		} catch (ClassNotFoundException e) {
			throw new PropertyConvertException("can not convert to Class, property=" + property, e);
		}
	}

	@Override
	public String toProperty(Class value) {
		return value.getName();
	}

}
