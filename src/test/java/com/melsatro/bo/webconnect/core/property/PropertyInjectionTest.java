/*
 * Covers properties from loading to injection. A module loads a classpath resource and a file and
 * sets values, and properties are injected into fields and setter parameters after conversion to
 * the declared type. Other checks cover per-call overrides through a CustomInjectionContext,
 * failures raised while the injector is built, and a round trip of typed values to text and back
 * through PropertyContext.
 */
package com.melsatro.bo.webconnect.core.property;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.melsatro.bo.webconnect.core.inject.CustomInjectionContext;
import com.melsatro.bo.webconnect.core.inject.Inject;
import com.melsatro.bo.webconnect.core.inject.Injector;
import com.melsatro.bo.webconnect.core.inject.Key;
import com.melsatro.bo.webconnect.core.inject.Module;
import com.melsatro.bo.webconnect.core.inject.configuration.InjectorBuilder;
import com.melsatro.bo.webconnect.core.inject.exception.InvalidDeclarationException;
import com.melsatro.bo.webconnect.core.inject.exception.UnsatisfiedDependencyException;
import com.melsatro.bo.webconnect.core.inject.property.Property;
import com.melsatro.bo.webconnect.core.util.ClasspathResource;
import com.melsatro.bo.webconnect.core.util.RuntimeIOException;
import com.melsatro.bo.webconnect.core.util.TimeLength;

public class PropertyInjectionTest {
    static final String RESOURCE = "com/melsatro/bo/webconnect/core/property/injector.properties";

    /**
     * Every test injector first sets log.target to "file" and then runs the test's own
     * configuration inside configure(), so body can load, set and bind there.
     */
    static Injector injector(Consumer<Module> body) {
        return InjectorBuilder.createInjector(new Module() {
            @Override
            public void configure() {
                setProperty(PropertyKey.stringKey("log.target"), "file");
                body.accept(this);
            }
        });
    }

    public enum Color { RED, GREEN }

    /**
     * One field per supported target type, plus a setter parameter, all fed from the loaded
     * properties.
     */
    public static class Settings {
        @Inject @Property("n.int") Integer count;
        @Inject @Property("n.long") Long big;
        @Inject @Property("n.decimal") BigDecimal decimal;
        @Inject @Property("flag") Boolean flag;
        @Inject @Property("color") Color color;
        @Inject @Property("datetime") Date dateTime;
        @Inject @Property("day") Date day;
        @Inject @Property("timeout") TimeLength timeout;
        @Inject @Property("dir") File dir;
        @Inject @Property("res") ClasspathResource resource;
        @Inject @Property("bytes") byte[] bytes;
        @Inject @Property("cls") Class<?> type;
        @Inject @Property("shared") String shared;
        /**
         * Optional, so it stays null when the property is absent instead of failing.
         */
        @Inject @Property(value = "absent", optional = true) String absent;
        String fileOnly;
        @Inject public void fileOnly(@Property("file.only") String value) { fileOnly = value; }
    }

    @Test
    public void injectsLoadedPropertiesConvertedToTheFieldType(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("app.properties");
        // The file is loaded after the resource, so its "shared" value replaces the resource's.
        Files.write(file, "shared=file\nfile.only=yes\n".getBytes("ISO-8859-1"));
        Injector injector = injector(m -> {
            m.loadProperties(new ClasspathResource(RESOURCE));
            m.loadProperties(file.toString());
            // Properties can already be read, converted to the key's type, while configure() is
            // still running.
            assertEquals(Integer.valueOf(42), m.getProperty(PropertyKey.intKey("n.int")));
            m.bind(Settings.class);
        });
        Settings s = injector.getInstance(Settings.class);
        assertEquals(Integer.valueOf(42), s.count);
        assertEquals(Long.valueOf(9000000000L), s.big);
        assertEquals(new BigDecimal("12.50"), s.decimal);
        assertTrue(s.flag);
        assertEquals(Color.GREEN, s.color);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        assertEquals("2024-02-29 13:45:10", format.format(s.dateTime));
        // A date-only value is injected as midnight of that day.
        assertEquals("2023-12-31 00:00:00", format.format(s.day));
        assertEquals(1500, s.timeout.toMilliseconds());
        // A relative path stays relative; it is not resolved.
        assertEquals(new File("logs/app"), s.dir);
        assertTrue(new String(s.resource.getBytes(), "ISO-8859-1").contains("n.int=42"));
        assertArrayEquals(new byte[]{1, -2, 127}, s.bytes);
        assertEquals(String.class, s.type);
        assertEquals("file", s.shared, "the file loaded last wins");
        assertEquals("yes", s.fileOnly);
        assertNull(s.absent);
        // The raw text stays as loaded, in month/day/year form, even though the field got a
        // converted Date.
        assertEquals("12/31/2023", injector.getProperty(PropertyKey.stringKey("day")));

        PropertyContext overrides = new PropertyContext();
        overrides.putString("n.int", "7");
        overrides.put(PropertyKey.stringKey("absent"), "given");
        CustomInjectionContext context = new CustomInjectionContext();
        context.setOverrideProperties(overrides);
        // The overrides apply to this one getInstance call only; properties not overridden keep
        // their loaded values.
        Settings overridden = injector.getInstance(Key.bean(Settings.class), context);
        assertEquals(Integer.valueOf(7), overridden.count);
        assertEquals("given", overridden.absent);
        assertEquals("file", overridden.shared);
        // A plain call afterwards sees the loaded value again.
        assertEquals(Integer.valueOf(42), injector.getInstance(Settings.class).count, "overrides last one call only");
    }

    public static class NeedsMissing { @Inject @Property("missing") String missing; }
    public static class Primitive { @Inject @Property("n") int n; }
    /**
     * Used with text in year-month-day form, which the Date conversion rejects.
     */
    public static class NeedsDate { @Inject @Property("when") Date when; }

    @Test
    public void failsAtStartOnMissingBadOrUnloadableProperties() {
        // A required property that was never set stops injector creation, and the message names
        // the property.
        UnsatisfiedDependencyException missing = assertThrows(UnsatisfiedDependencyException.class,
                () -> injector(m -> m.bind(NeedsMissing.class)));
        assertTrue(missing.getMessage().contains("missing"));
        assertThrows(UnsatisfiedDependencyException.class, () -> injector(m -> {
            // Setting the value to null counts as missing.
            m.setProperty(PropertyKey.stringKey("missing"), null);
            m.bind(NeedsMissing.class);
        }));
        // A primitive field is rejected as a declaration even when the value is present.
        assertThrows(InvalidDeclarationException.class, () -> injector(m -> {
            m.setProperty(PropertyKey.intKey("n"), 1);
            m.bind(Primitive.class);
        }));
        // "2024-02-29" does not match the month/day/year form, so conversion fails while the
        // injector is built.
        assertThrows(PropertyConvertException.class, () -> injector(m -> {
            m.setProperty(PropertyKey.stringKey("when"), "2024-02-29");
            m.bind(NeedsDate.class);
        }));
        // A missing classpath resource or file fails at load time, not on first use.
        assertThrows(RuntimeIOException.class, () -> injector(m -> m.loadProperties(new ClasspathResource("no/such.properties"))));
        assertThrows(RuntimeIOException.class, () -> injector(m -> m.loadProperties("/no/such/file.properties")));
    }

    @Test
    public void typedValuesSurviveTheTextRoundTrip() throws Exception {
        Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-02-29 13:45:10");
        PropertyKey<Color> color = new PropertyKey<>("color", Color.class);
        PropertyKey<TimeLength> timeout = new PropertyKey<>("timeout", TimeLength.class);
        PropertyKey<byte[]> bytes = new PropertyKey<>("bytes", byte[].class);
        PropertyKey<File> dir = new PropertyKey<>("dir", File.class);
        PropertyKey<ClasspathResource> resource = new PropertyKey<>("res", ClasspathResource.class);
        PropertyKey<Class> type = new PropertyKey<>("type", Class.class);
        PropertyContext typed = new PropertyContext();
        typed.put(PropertyKey.dateKey("date"), date);
        typed.put(color, Color.RED);
        typed.put(timeout, TimeLength.seconds(2));
        typed.put(bytes, new byte[]{1, -2});
        typed.put(dir, new File("/var/log/app"));
        typed.put(resource, new ClasspathResource(RESOURCE));
        typed.put(type, Integer.class);
        typed.put(PropertyKey.longKey("n"), 5L);
        typed.put(PropertyKey.booleanKey("flag"), false);
        // A null value is kept under its key and becomes "" in text form.
        typed.put(PropertyKey.stringKey("none"), null);

        java.util.Map<String, String> text = typed.getTextValues();
        // Dates are written as month/day/year, then "T" and the time.
        assertEquals("02/29/2024T13:45:10", text.get("date"));
        assertEquals("", text.get("none"));
        PropertyContext parsed = new PropertyContext();
        // putAll stores text, and each get converts it according to the key's type.
        parsed.putAll(text);
        assertEquals(date, parsed.get(PropertyKey.dateKey("date")));
        assertEquals(Color.RED, parsed.get(color));
        assertEquals(2000, parsed.get(timeout).toMilliseconds());
        assertArrayEquals(new byte[]{1, -2}, parsed.get(bytes));
        assertEquals(new File("/var/log/app"), parsed.get(dir));
        assertEquals(RESOURCE, parsed.get(resource).resourcePath());
        assertEquals(Integer.class, parsed.get(type));
        assertEquals(Long.valueOf(5), parsed.get(PropertyKey.longKey("n")));
        assertFalse(parsed.get(PropertyKey.booleanKey("flag")));
        // Empty text is read back as null, even for an int key.
        assertNull(parsed.get(PropertyKey.intKey("none")));
        // A value stored typed as Long is not converted when read through an int key; only text
        // values are converted.
        assertThrows(PropertyConvertException.class, () -> typed.get(PropertyKey.intKey("n")), "a typed value is not converted");
    }
}
