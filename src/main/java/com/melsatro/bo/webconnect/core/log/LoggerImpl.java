/*
 * Formats each message as a timestamp, thread name, optional class name and message, ending with
 * the line separator and an optional stack trace. The output goes to a replaceable writer, the
 * console writer by default or a lazily opened file. Unless manual flushing is chosen, every call
 * flushes at once. In manual mode a CachedWriter holds output in memory until flush(). I/O
 * failures are rethrown as RuntimeIOException.
 */
package com.melsatro.bo.webconnect.core.log;

import com.melsatro.bo.webconnect.core.inject.Inject;
import com.melsatro.bo.webconnect.core.util.Convert;
import com.melsatro.bo.webconnect.core.util.RuntimeIOException;
import com.melsatro.bo.webconnect.core.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Date;

/**
 * Logger impl that writes to stdout by default, or to a file.
 */
public class LoggerImpl implements Logger {

    private final String endOfLine;

    private boolean flushManually;
    Writer outputWriter;
    private LogFilter filter;

    public LoggerImpl() {
        // Falls back to "\n" when the separator property is missing or has no text.
        String endOfLine = System.getProperty("line.separator");
        if (!StringUtils.hasText(endOfLine)) {
            endOfLine = "\n";
        }
        this.endOfLine = endOfLine;
        // flushManually starts false, so a fresh logger flushes after every message.
        outputWriter = new ConsoleWriter();
    }

    public void log(String message) {
        log(null, message, null);
    }


    public void log(String message, Throwable exception) {
        log(null, message, exception);
    }

    public void log(Class fromClass, String message) {
        log(fromClass, message, null);
    }


    /**
     * Logs a message.
     */
    public void log(Class fromClass, String message, Throwable exception) {
        String outputMessage = message;
        try {

            // The filter is applied only when a source class is given. Messages logged without a
            // class are never filtered.
            if (fromClass != null) {
                outputMessage = filterMessage(fromClass, message);
            }

            // A message with no text writes no header line, but an exception passed with it is
            // still printed below.
            if (StringUtils.hasText(outputMessage)) {
                outputWriter.write(timestampHeader(new Date()));
                outputWriter.write(" [");
                outputWriter.write(Thread.currentThread().getName());
                outputWriter.write("] ");

                if (fromClass != null) {
                    outputWriter.write(fromClass.getName());
                    outputWriter.write(" ");
                }
                outputWriter.write(outputMessage);
                outputWriter.write(endOfLine);
            }
            if (exception != null) {
                // The stack trace goes into the same writer, so in manual mode it is cached along
                // with the message.
                exception.printStackTrace(new PrintWriter(outputWriter));
            }

            if (!flushManually) {
                flush();
            }
        } catch (IOException e) {
            throw new RuntimeIOException(e);
        }
    }

    String filterMessage(Class fromClass, String message) {
        String filteredMessage;
        if (filter == null) {
            filteredMessage = message;
        } else {
            filteredMessage = filter.filter(fromClass, message);
        }
        // String.valueOf turns a null from the filter into the text "null", which still passes the
        // hasText check, so a filter suppresses a message by returning empty text.
        return String.valueOf(filteredMessage);
    }

    String timestampHeader(Date date) {
        // Millisecond precision, with a colon rather than a dot before the milliseconds.
        return Convert.toString(date, "yyyy-MM-dd HH:mm:ss:SSS");
    }

    public void close() {
        try {
            outputWriter.close();
        } catch (IOException e) {
            throw new RuntimeIOException(e);
        }

    }

    public void flush() {
        try {
            outputWriter.flush();
        } catch (IOException e) {
            throw new RuntimeIOException(e);
        }
    }

    /**
     * Log to given file.
     *
     * @param logFile      The file to log to
     * @param flushManually True if all logging will be flushed manually
     */
    public void logToFile(File logFile, boolean flushManually) {
        // The previous writer is closed, then replaced.
        close();
        // The file is not opened until the first write or flush.
        outputWriter = new LazyFileWriter(logFile);
        // Must run after the new writer is assigned, because manual mode wraps whatever
        // outputWriter currently holds.
        setupFlushManually(flushManually);
    }

    /**
     * Log to standard out.
     *
     * @param flushManually True if all logging will be flushed manually
     */
    public void logToConsole(boolean flushManually) {
        // Like logToFile, the previous writer is closed, then replaced.
        close();
        outputWriter = new ConsoleWriter();
        setupFlushManually(flushManually);
    }

    private void setupFlushManually(boolean flushManually) {
        this.flushManually = flushManually;
        if (flushManually) {
            // In manual mode, text cached when logToFile or logToConsole closes this writer is not
            // written out, because CachedWriter.close does not flush.
            outputWriter = new CachedWriter(outputWriter);
        }
    }

    @Inject
    public void setFilter(LogFilter filter) {
        this.filter = filter;
    }

}
