/*
 * Reads a property as a date by trying Convert.toDateTime first and then Convert.toDate. It throws
 * PropertyConvertException when neither yields a value, and it writes dates with the
 * MM/dd/yyyy'T'HH:mm:ss pattern.
 */
package com.melsatro.bo.webconnect.core.property.converter;

import com.melsatro.bo.webconnect.core.property.PropertyConvertException;
import com.melsatro.bo.webconnect.core.util.Convert;

import java.util.Date;

public class DateConverter implements Converter<Date> {

	@Override
	public Date fromProperty(String property) {
		return parseDateTime(property);
	}

	@Override
	public String toProperty(Date value) {
		return Convert.toString(value, "MM/dd/yyyy'T'HH:mm:ss");
	}

	Date parseDateTime(String propertyText) {
		// Both Convert calls get a null default, so the exception below is raised only when both
		// return null.
		Date date = Convert.toDateTime(propertyText, null);
		if (date == null) {
			date = Convert.toDate(propertyText, null);
		}
		
		if (date == null) {
			throw new PropertyConvertException("can not convert property to date, property=" + propertyText);
		}
		
		return date;
	}

}
