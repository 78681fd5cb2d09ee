/*
 * Checks the logger from three sides. A console logger built by the injector sends messages that
 * carry a class through the bound LogFilter, and writes a header line (timestamp, bracketed thread
 * name, class, message) followed by any exception trace. A file logger creates its directories and
 * file only on the first write, and appends when a later logger opens the same file. In
 * manual-flush mode entries wait in memory until flush() writes each of them once. The console
 * test swaps System.out for a buffer and restores it in a finally block.
 */
package com.melsatro.bo.webconnect.core.log;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.melsatro.bo.webconnect.core.inject.Injector;
import com.melsatro.bo.webconnect.core.inject.configuration.InjectorBuilder;
import com.melsatro.bo.webconnect.core.support.TestAppModule;
import com.melsatro.bo.webconnect.core.support.TestDatabase;

public class LoggerTest {
    /**
     * Turns any message containing "secret" into a single space, which the logger treats as blank
     * and prints no header for. Otherwise it masks "1234", so "card 1234" becomes "card ****".
     */
    public static class MaskingFilter implements LogFilter {
        public String filter(Class fromClass, String message) {
            return message.contains("secret") ? " " : message.replace("1234", "****");
        }
    }

    /**
     * Reads the whole file with the platform default charset.
     */
    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), Charset.defaultCharset());
    }

    /**
     * Counts occurrences of part. Pattern.quote makes "]" literal, and the -1 limit keeps trailing
     * empty pieces, so "a] b] " splits into three pieces and gives 2.
     */
    static int count(String text, String part) {
        return text.split(Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void consoleLoggerFromTheAppModuleAppliesTheBoundFilter() throws Exception {
        // The anonymous module binds LogFilter to MaskingFilter, so the Logger taken from this
        // injector masks messages.
        Injector injector = InjectorBuilder.createInjector(new TestAppModule(TestDatabase.create()) {
            @Override
            protected void configureTest() {
                bind(LogFilter.class).to(MaskingFilter.class);
            }
        });
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Autoflush is on, so every line reaches the buffer before it is decoded as UTF-8 below.
        System.setOut(new PrintStream(buffer, true, "UTF-8"));
        try {
            Logger logger = injector.getInstance(Logger.class);
            logger.log(LoggerTest.class, "card 1234");
            logger.log(LoggerTest.class, "a secret");
            // This overload has no source class, and the assertion below shows its message is left
            // unfiltered.
            logger.log("plain 1234", new IllegalStateException("bad"));
            // An empty message with an exception prints only the stack trace.
            injector.getInstance(Logger.class).log(LoggerTest.class, "", new IllegalArgumentException("quiet"));
        } finally {
            System.setOut(out);
        }
        String text = buffer.toString("UTF-8");
        String thread = Pattern.quote("[" + Thread.currentThread().getName() + "]");
        // The header's time part separates milliseconds with a colon, and the line must end right
        // after the masked message.
        assertTrue(Pattern.compile("(?m)^\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d:\\d{3} " + thread + " "
                + Pattern.quote(LoggerTest.class.getName() + " card ****") + "\\R").matcher(text).find(), text);
        assertFalse(text.contains("secret"));
        assertTrue(Pattern.compile("(?m)" + thread + " plain 1234\\R" + Pattern.quote("java.lang.IllegalStateException: bad")).matcher(text).find(),
                "messages without a class are not filtered");
        assertTrue(Pattern.compile("(?m)^java.lang.IllegalArgumentException: quiet").matcher(text).find());
        // Only the "card" and "plain" entries produce a header: the filtered space and the empty
        // message produce none.
        assertEquals(2, count(text, "] "), "blank messages write no header line");
    }

    @Test
    public void fileLoggerCreatesTheFileOnFirstWriteAndAppends(@TempDir Path dir) throws Exception {
        // Nested missing directories show that parents are created on demand.
        File file = dir.resolve("logs/day/app.log").toFile();
        LoggerImpl logger = new LoggerImpl();
        logger.logToFile(file, false);
        // Configuring the target alone creates no directory.
        assertFalse(file.getParentFile().exists());
        logger.log(LoggerTest.class, "first");
        // Each entry ends with the class name, the message and the platform line separator.
        assertTrue(read(file).endsWith(LoggerTest.class.getName() + " first" + System.lineSeparator()));
        logger.close();

        LoggerImpl next = new LoggerImpl();
        next.logToFile(file, false);
        next.log("second");
        next.close();
        // Exactly two lines, so the second logger appended to the existing file instead of
        // truncating it.
        assertTrue(read(file).matches("(?s)[^\\n]* first\\R[^\\n]* second\\R"), "appended");

        // A logger closed without ever writing leaves no file behind.
        File unused = dir.resolve("unused.log").toFile();
        LoggerImpl idle = new LoggerImpl();
        idle.logToFile(unused, false);
        idle.close();
        assertFalse(unused.exists());
    }

    @Test
    public void manualFlushHoldsEntriesUntilFlushAndWritesEachOnce(@TempDir Path dir) throws Exception {
        File file = dir.resolve("app.log").toFile();
        LoggerImpl logger = new LoggerImpl();
        // The true argument switches on manual flushing, unlike the earlier tests.
        logger.logToFile(file, true);
        logger.log("one");
        // The entry is buffered, so the file does not exist yet.
        assertFalse(file.exists());
        logger.flush();
        assertEquals(1, count(read(file), " one"));
        logger.log("two");
        // "two" is still buffered, so the file holds only one header.
        assertEquals(1, count(read(file), "] "));
        logger.flush();
        logger.close();
        String text = read(file);
        // The second flush and close must not write "one" again.
        assertEquals(1, count(text, " one"));
        assertEquals(1, count(text, " two"));
    }
}
