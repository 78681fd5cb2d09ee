/*
 * Opens the target file only when it is first written to or flushed, creating missing parent
 * folders first. Output is appended in the platform default charset through a buffer. Closing a
 * writer that was never used does nothing, so no file appears.
 */
package com.melsatro.bo.webconnect.core.log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;

/**
 * Writer that creates file on demand.
 */
public class LazyFileWriter extends Writer {

    private final File file;
    private Writer fileWriter;

    public LazyFileWriter(File file) {
        this.file = file;
    }

    public void write(char[] buffer, int off, int len) throws IOException {
        writer().write(buffer, off, len);
    }

    public void flush() throws IOException {
        // Even with nothing written, flushing opens and creates the file.
        writer().flush();
    }

    public void close() throws IOException {
        if (fileWriter != null) {
            fileWriter.close();
        }
    }

    private Writer writer() throws IOException {
        if (fileWriter == null) {
            File folder = file.getParentFile();
            if (folder != null) {
                // The mkdirs result is not checked, so a folder that cannot be made shows up as
                // the FileOutputStream failure below.
                folder.mkdirs();
            }
            // Append mode keeps earlier log content in an existing file.
            fileWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, true),
                    Charset.defaultCharset()));
        }
        return fileWriter;
    }
}
