/*
 * Keeps written text in memory and passes it to the wrapped writer only when flush() is called,
 * then flushes that writer too. close() closes the wrapped writer without writing pending text, so
 * callers flush first to keep it.
 */
package com.melsatro.bo.webconnect.core.log;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

/**
 * A writer that caches data and writes it to the underlying writer when flushed.
 */
public class CachedWriter extends Writer {

    private final Writer writer;
    StringWriter cachedWriter;

    public CachedWriter(Writer writer) {
        this.writer = writer;
        cachedWriter = new StringWriter();
    }

    public void write(char[] buffer, int off, int len) throws IOException {
        cachedWriter.write(buffer, off, len);
    }

    public void flush() throws IOException {
        writer.write(cachedWriter.toString());
        // A fresh buffer replaces the old one, so text that was already passed on is not written
        // again on the next flush.
        cachedWriter = new StringWriter();
        writer.flush();
    }

    @Override
    public void close() throws IOException {
        writer.close();
    }
}
