/*
 * Tests the core utility helpers: script and markup stripping, client address parsing from
 * X-Forwarded-For, absolute date differences, a resource folder loaded from a property, local host
 * lookup and the 403 response writer. Servlet requests and responses are JDK dynamic proxies, so
 * no container is needed. The request proxy serves only the forwarded-for value, and the response
 * proxy records each call by method name. The JUnit temporary directory holds the properties file
 * and the resource folder, so each run starts from an empty folder.
 */
package com.melsatro.bo.webconnect.core.util;

import static org.junit.jupiter.api.Assertions.*;

import com.melsatro.bo.webconnect.core.inject.Module;
import com.melsatro.bo.webconnect.core.inject.configuration.InjectorBuilder;
import com.melsatro.bo.webconnect.core.platform.exception.InvalidRequestException;
import com.melsatro.bo.webconnect.core.property.PropertyKey;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilTest {
    /**
     * JUnit injects a fresh temporary directory per test; the resource-folder test resolves every
     * path under it.
     */
    @TempDir
    Path dir;

    @Test
    void xssCleanStripsScriptFromInput() {
        // Script tags are removed but their inner text stays, so the payload survives only as
        // inert text.
        assertEquals("alert(1)hello", XSSUtil.basicClean("<script>alert(1)</script>hello"));
        assertEquals("", XSSUtil.basicClean("<scr<script>ipt>"), "tags rebuilt by a removal are removed too");
        // A tab splitting the scheme does not hide it: the javascript scheme is replaced by the
        // nojavascript... marker while the rest of the tag is kept.
        assertEquals("<a href=\"nojavascript...alert(1)\">x</a>", XSSUtil.basicClean("<a href=\"java\tscript:alert(1)\">x</a>"));
        // An event-handler attribute is dropped together with its value, leaving the tag and one
        // space.
        assertEquals("<img src=x >", XSSUtil.basicClean("<img src=x onerror=alert(1)>"));
        // The data scheme is matched without regard to case, but the attribute name keeps its
        // original case.
        assertEquals("<a HREF=\"nodata...text/html,x\">", XSSUtil.basicClean("<a HREF=\"DATA:text/html,x\">"));
        // Existing entities are escaped again, not decoded, so their ampersand turns into &amp;.
        assertEquals("&amp;lt;b&amp;gt;", XSSUtil.basicClean("&lt;b&gt;"));
        // A bare ampersand or greater-than sign in plain text is left alone, unlike one that
        // starts an entity.
        assertEquals("Tom & Jerry: 5 > 3", XSSUtil.basicClean("Tom & Jerry: 5 > 3"));
        // Null and whitespace-only input both give an empty string rather than null.
        assertEquals("", XSSUtil.basicClean(null));
        assertEquals("", XSSUtil.basicClean("  "));
    }

    @Test
    void xForwardedForGivesTheAddressTheLastProxyAdded() throws Exception {
        // With one entry, the header value itself is the client address.
        assertEquals(InetAddress.getByName("192.0.2.9"), XForwardForHeaderUtil.getOriginalClientIp(request("192.0.2.9")));
        // With several comma-separated entries, the last one wins and the spaces around it are
        // ignored.
        assertEquals(InetAddress.getByName("192.0.2.9"), XForwardForHeaderUtil.getOriginalClientIp(request("198.51.100.1, 10.0.0.1,  192.0.2.9")));
        // IPv6 entries parse too, and no space after the comma is required.
        assertEquals(InetAddress.getByName("::1"), XForwardForHeaderUtil.getOriginalClientIp(request("10.0.0.1,::1")));
        // A missing header and a null request both give null rather than an exception.
        assertNull(XForwardForHeaderUtil.getOriginalClientIp(request(null)));
        assertNull(XForwardForHeaderUtil.getOriginalClientIp(null));
        // An empty header, a trailing empty entry and an unclosed IPv6 bracket each raise
        // InvalidRequestException; the bad value becomes the failure message.
        for (String bad : new String[]{"", "10.0.0.1, ", "[::1"}) {
            assertThrows(InvalidRequestException.class, () -> XForwardForHeaderUtil.getOriginalClientIp(request(bad)), bad);
        }
    }

    /**
     * Any call whose first argument is X-Forwarded-For, in any case, returns the given value, and
     * every other call returns null, so passing null simulates a missing header.
     */
    static HttpServletRequest request(String forwardedFor) {
        return (HttpServletRequest) Proxy.newProxyInstance(UtilTest.class.getClassLoader(), new Class<?>[]{HttpServletRequest.class},
                (proxy, method, args) -> "X-Forwarded-For".equalsIgnoreCase((String) args[0]) ? forwardedFor : null);
    }

    @Test
    void dateRangesAreAbsoluteInEachUnit() {
        // Calendar months are zero-based. From January 15 10:00 to January 16 13:00 is 27 hours,
        // which is 1620 minutes and 1.125 days.
        GregorianCalendar from = new GregorianCalendar(2021, 0, 15, 10, 0);
        GregorianCalendar to = new GregorianCalendar(2021, 0, 16, 13, 0);
        // The later date comes first here and the result is still positive; the hours check passes
        // the dates the other way round.
        assertEquals(1620.0, DateRangeUtils.minutesBetween(to.getTime(), from.getTime()));
        assertEquals(27.0, DateRangeUtils.hoursBetween(from.getTime(), to.getTime()));
        assertEquals(1.125, DateRangeUtils.daysBetween(to.getTime(), from.getTime()));
        GregorianCalendar march = new GregorianCalendar(2021, 2, 30);
        // January 15 to March 30 is expected to be 2.5 months in either order, compared with a
        // tolerance because the value is fractional.
        assertEquals(2.5, DateRangeUtils.monthsBetween(from.getTime(), march.getTime()), 1e-9);
        assertEquals(2.5, DateRangeUtils.monthsBetween(march.getTime(), from.getTime()), 1e-9);
        // July 1 2019 to January 1 2021 is 18 months, which is 1.5 years.
        assertEquals(1.5, DateRangeUtils.yearsBetween(new GregorianCalendar(2019, 6, 1).getTime(), new GregorianCalendar(2021, 0, 1).getTime()), 1e-9);
    }

    @Test
    void resourceFolderFromAPropertyWritesNamedResources() throws Exception {
        // The properties file turns on file logging and points resources.folder at a res subfolder
        // of the temporary directory.
        Path props = Files.writeString(dir.resolve("app.properties"), "log.target=file\nresources.folder=" + dir.resolve("res") + "\n");
        // An injector whose module only loads that file converts the property text into a
        // ResourceFolder through the typed key.
        ResourceFolder folder = InjectorBuilder.createInjector(new Module() {
            public void configure() {
                loadProperties(props.toString());
            }
        }).getProperty(new PropertyKey<>("resources.folder", ResourceFolder.class));
        assertEquals(dir.resolve("res").toFile(), folder.rootFolder());
        // The write succeeds in a fresh directory, so the folders under res must be created on
        // demand, and the returned file is the resolved path.
        assertEquals(dir.resolve("res/auth_process/messages").toFile(), folder.write("auth_process/messages", "hello"));
        assertEquals("hello", Files.readString(folder.getActualFile("auth_process/messages").toPath()));
        // The byte write replaces the earlier text instead of appending, as the exact two-byte
        // check shows.
        folder.write("auth_process/messages", new byte[]{1, 2});
        assertArrayEquals(new byte[]{1, 2}, Files.readAllBytes(dir.resolve("res/auth_process/messages")));
        // A relative root name still yields an absolute root folder.
        assertTrue(new ResourceFolder("res").rootFolder().isAbsolute());
    }

    @Test
    void networkUtilsNameTheLocalHost() throws Exception {
        InetAddress local = InetAddress.getLocalHost();
        // Both helpers must agree with the JDK's own local-host lookup.
        assertEquals(local.getHostAddress(), NetworkUtils.localIP());
        assertEquals(local.getHostName(), NetworkUtils.localHostName());
        // assertSame requires the host name to be cached, so repeated calls return the identical
        // String instance.
        assertSame(NetworkUtils.localHostName(), NetworkUtils.localHostName());
    }

    @Test
    void notAuthorizedAnswers403InPlainText() throws Exception {
        // Collects each recorded response call by method name with its first argument, plus a
        // close flag from the writer.
        Map<String, Object> calls = new HashMap<>();
        StringWriter body = new StringWriter();
        // The overridden close records that the writer was closed, so the test can check the body
        // is closed after writing.
        PrintWriter writer = new PrintWriter(body) {
            public void close() {
                calls.put("close", true);
                super.close();
            }
        };
        // Every method except getWriter is stored under its name with its first argument;
        // returning null is enough for void setters.
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(UtilTest.class.getClassLoader(),
                new Class<?>[]{HttpServletResponse.class}, (proxy, method, args) -> {
                    if (method.getName().equals("getWriter")) {
                        return writer;
                    }
                    calls.put(method.getName(), args[0]);
                    return null;
                });
        ResponseUtils.notAuthorized(response);
        // Map equality means exactly three things happen: status 403, a text/plain content type
        // and a closed writer, with no other recorded call.
        assertEquals(Map.of("setStatus", 403, "setContentType", "text/plain", "close", true), calls);
        assertEquals("Not authorized", body.toString());
    }
}
