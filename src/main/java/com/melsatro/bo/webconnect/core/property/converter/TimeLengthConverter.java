/*
 * Stores a TimeLength as a whole number of milliseconds, so "1500" reads as 1500 ms, and
 * non-numeric text makes Long.parseLong throw NumberFormatException.
 */
package com.melsatro.bo.webconnect.core.property.converter;

import com.melsatro.bo.webconnect.core.util.TimeLength;

public class TimeLengthConverter implements Converter<TimeLength> {

	@Override
	public TimeLength fromProperty(String property) {
		return TimeLength.milliseconds(Long.parseLong(property));
	}

	@Override
	public String toProperty(TimeLength value) {
		return String.valueOf(value.toMilliseconds());
	}

}
