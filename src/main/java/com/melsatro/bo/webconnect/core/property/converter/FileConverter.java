/*
 * Maps a path string to a File and writes back its absolute path, so a relative property such as
 * conf/app.xml comes back resolved against the working directory.
 */
package com.melsatro.bo.webconnect.core.property.converter;

import java.io.File;

public class FileConverter implements Converter<File> {

	@Override
	public File fromProperty(String property) {
		return new File(property);
	}

	@Override
	public String toProperty(File value) {
		return value.getAbsolutePath();
	}

}
