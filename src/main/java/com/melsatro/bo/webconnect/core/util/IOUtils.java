package com.melsatro.bo.webconnect.core.util;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * IO helpers that rethrow {@link IOException} as {@link RuntimeIOException}. Streams passed in are
 * read to the end but left open.
 */
public final class IOUtils {

    /**
     * @return the stream content decoded as UTF-8
     */
    public static String text(InputStream stream) {
        return new String(bytes(stream), StandardCharsets.UTF_8);
    }

    /**
     * @return the file content decoded as UTF-8
     */
    public static String text(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeIOException(e);
        }
    }

    public static byte[] bytes(InputStream stream) {
        try {
            return stream.readAllBytes();
        } catch (IOException e) {
            throw new RuntimeIOException(e);
        }
    }

    /**
     * Writes the content to the file, replacing what it held, and creates missing parent folders.
     */
    public static void write(File file, byte[] content) {
        try {
            File folder = file.getAbsoluteFile().getParentFile();
            if (folder != null) {
                Files.createDirectories(folder.toPath());
            }
            Files.write(file.toPath(), content);
        } catch (IOException e) {
            throw new RuntimeIOException(e);
        }
    }

    /**
     * Closes quietly; null is ignored and a failure to close is swallowed.
     */
    public static void close(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            // nothing to do, the resource is released as far as possible
        }
    }

    private IOUtils() {
    }
}
