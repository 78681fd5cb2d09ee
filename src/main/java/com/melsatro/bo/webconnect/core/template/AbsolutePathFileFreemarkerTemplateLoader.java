package com.melsatro.bo.webconnect.core.template;

import freemarker.cache.TemplateLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Loads templates by absolute file path. FreemarkerTemplate asks for "file://" + the path.
 */
public class AbsolutePathFileFreemarkerTemplateLoader implements TemplateLoader {
    static final String FILE_PROTOCOL = "file://";

    /**
     * Returns the file, or null when there is none, which Freemarker reports as template not found.
     */
    public Object findTemplateSource(String name) {
        String path = name.startsWith(FILE_PROTOCOL) ? name.substring(FILE_PROTOCOL.length()) : name;
        File file = new File(path);
        return file.isFile() ? file : null;
    }

    public long getLastModified(Object templateSource) {
        return ((File) templateSource).lastModified();
    }

    public Reader getReader(Object templateSource, String encoding) throws IOException {
        return new InputStreamReader(new FileInputStream((File) templateSource), encoding);
    }

    public void closeTemplateSource(Object templateSource) {
        // nothing is held open between calls
    }
}
