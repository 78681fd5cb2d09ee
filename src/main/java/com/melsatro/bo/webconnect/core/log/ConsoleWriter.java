package com.melsatro.bo.webconnect.core.log;

import java.io.Writer;

/**
 * Writer to System.out. The stream is looked up on every call, so a replaced System.out is
 * followed.
 */
public class ConsoleWriter extends Writer {

    public void write(char[] buffer, int off, int len) {
        System.out.print(new String(buffer, off, len));
    }

    public void flush() {
        System.out.flush();
    }

    /**
     * Only flushes: System.out must stay open for the next logger.
     */
    public void close() {
        flush();
    }
}
