package com.melsatro.bo.webconnect.core.util;

import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * A resource on the classpath, named by its path without a leading "/", e.g.
 * <code>"keys/webconnect.jks"</code>.
 */
public final class ClasspathResource {

    private final String resourcePath;

    public ClasspathResource(String resourcePath) {
        this.resourcePath = resourcePath;
    }

    /**
     * Opens the resource with the context class loader, or the loader of this class when there is
     * none. The caller closes the stream.
     *
     * @throws RuntimeIOException
     *             if the resource does not exist
     */
    public InputStream getInputStream() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = ClasspathResource.class.getClassLoader();
        }
        InputStream stream = loader.getResourceAsStream(resourcePath);
        if (stream == null) {
            throw new RuntimeIOException(new FileNotFoundException("classpath resource not found, path=" + resourcePath));
        }
        return stream;
    }

    /**
     * @return the whole content of the resource
     */
    public byte[] getBytes() {
        InputStream stream = getInputStream();
        try {
            return IOUtils.bytes(stream);
        } finally {
            IOUtils.close(stream);
        }
    }

    /**
     * @return the path as given to the constructor
     */
    public String resourcePath() {
        return resourcePath;
    }
}
