/*
 * Converts between a byte array and comma-separated decimal text. Reading splits on commas and
 * parses each trimmed token, and writing joins the values with a comma and a space, so "1, -2,3"
 * reads as {1, -2, 3} and writes back as "1, -2, 3". Text rejected by StringUtils.hasText reads as
 * null, and a null array writes as an empty string.
 */
package com.melsatro.bo.webconnect.core.property.converter;

import com.melsatro.bo.webconnect.core.util.StringUtils;

public class ByteArrayConverter implements Converter<byte[]> {

	@Override
	public byte[] fromProperty(String property) {
		if (!StringUtils.hasText(property)) {
			return null;
		}
		
		String[] tokens = property.split(",");
		byte[] bytes = new byte[tokens.length];
		for (int i = 0; i < tokens.length; i++) {
			// Byte.valueOf throws NumberFormatException for a value outside -128..127 or for an
			// empty token, as in "1,,2".
			bytes[i] = Byte.valueOf(tokens[i].trim()).byteValue();
		}
		return bytes;
	}

	@Override
	public String toProperty(byte[] value) {
		if (value == null) {
			return "";
		}
		
		StringBuilder builder = new StringBuilder();
		int index = 0;
		for (byte b : value) {
			if (index > 0) {
				builder.append(", ");
			}
			
			builder.append(b);
			
			index++;
		}
		
		return builder.toString();
	}

}
