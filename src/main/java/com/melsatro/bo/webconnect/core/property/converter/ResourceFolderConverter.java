/*
 * Builds a ResourceFolder from the property text and writes back the absolute path of its root
 * folder, so the text written may differ from the text read.
 */
package com.melsatro.bo.webconnect.core.property.converter;

import com.melsatro.bo.webconnect.core.util.ResourceFolder;

public class ResourceFolderConverter implements Converter<ResourceFolder> {

	@Override
	public ResourceFolder fromProperty(String property) {
		return new ResourceFolder(property);
	}

	@Override
	public String toProperty(ResourceFolder value) {
		return value.rootFolder().getAbsolutePath();
	}

}
