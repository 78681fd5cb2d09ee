package com.melsatro.bo.webconnect.core.util;

import java.io.File;
import java.nio.charset.Charset;

/**
 * A folder to handle the subset of application resource files, which supports the one-to-one mapping between the
 * resource files and the resource names.
 * 
 */
public final class ResourceFolder {
    
    final String resourceRoot;
    
    /**
     * Constructor, which creates a resource folder with the given root path.
     * 
     * @param resourceRoot
     *            the specified root path, either relative to a location on the file system or an absolute
     *            path.
     */
    public ResourceFolder(String resourceRoot) {
        this.resourceRoot = new File(resourceRoot).getAbsolutePath();
    }
    
    /**
     * Gets the actual file in this folder.
     * 
     * @param resourceName
     *            the resource name, which should have a path / folder prefix, e.g.
     *            <code>"auth_process/messages"</code>.
     * @return the actual file, whose file path is <code>{resourceRoot}/{resourceName}</code>, where
     *         <code>{resourceRoot}</code> represents the root of the resource and
     *         <code>{resourceName}</code> represents the resource name.
     */
    public File getActualFile(String resourceName) {
        return new File(resourceRoot + File.separator + resourceName);
    }
    
    /**
     * Saves the string content to the file specified by the given resource name. All data will be encoded
     * with the platform default charset.
     * 
     * @param resourceName
     *            name of the file
     * @param content
     *            the string content to be saved
     * 
     * @return the file that has been saved or exception occurs
     * @see #write(String, byte[])
     * @throws RuntimeIOException
     *             if error occurs during writing
     */
    public File write(String resourceName, String content) {
        return write(resourceName, content.getBytes(Charset.defaultCharset()));
    }
    
    /**
     * Saves the byte content to the file specified by the given resource name.
     * 
     * @param resourceName
     *            name of the file
     * @param content
     *            the byte content to be saved
     * 
     * @return the file that has been saved or exception occurs
     * @see #write(String, String)
     * @throws RuntimeIOException
     *             if error occurs during writing
     */
    public File write(String resourceName, byte[] content) {
        File file = getActualFile(resourceName);
        file.getParentFile().mkdirs();
        IOUtils.write(file, content);
        return file;
    }
    
    /**
     * @return the root folder of this resource
     */
    public File rootFolder() {
        return new File(resourceRoot);
    }
    
}
