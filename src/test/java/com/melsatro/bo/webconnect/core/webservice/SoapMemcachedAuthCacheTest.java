/*
 * Checks that the authentication and permission results of the cached SOAP service are kept in a
 * real memcached server, and that calls still succeed when that server is gone. start() launches
 * memcached, a test database and the web app, in that order, because Config reads the static port
 * and data source while the injector is built. The test talks to memcached directly over its text
 * protocol to count and flush items, and compares the fixture call counters before and after each
 * step.
 */
package com.melsatro.bo.webconnect.core.webservice;

import static com.melsatro.bo.webconnect.core.property.PropertyKey.booleanKey;
import static com.melsatro.bo.webconnect.core.property.PropertyKey.stringKey;
import static com.melsatro.bo.webconnect.core.webservice.SoapFixtures.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.melsatro.bo.webconnect.core.cache.SpymemcachedClientFactory;
import com.melsatro.bo.webconnect.core.inject.configuration.InjectorConfiguration;
import com.melsatro.bo.webconnect.core.inject.web.InjectorContextListener;
import com.melsatro.bo.webconnect.core.property.PropertyKey;
import com.melsatro.bo.webconnect.core.rest.AbstractRESTServiceFrameworkModule;
import com.melsatro.bo.webconnect.core.support.TestAppModule;
import com.melsatro.bo.webconnect.core.support.TestDatabase;
import com.melsatro.bo.webconnect.core.support.TestMemcached;
import com.melsatro.bo.webconnect.core.support.TestWebApp;
import com.melsatro.bo.webconnect.core.util.TimeLength;
import com.melsatro.bo.webconnect.core.webservice.client.WebService;
import com.melsatro.bo.webconnect.core.webservice.server.AbstractWebServiceFrameworkModule;

class SoapMemcachedAuthCacheTest {
    @TempDir
    static Path logDir;
    static DataSource dataSource;
    static TestMemcached memcached;
    static TestWebApp app;

    /**
     * Installs only the cached echo service, pointing the memcached client at the local test
     * server with a two-second operation timeout.
     */
    public static class Config extends InjectorConfiguration {
        @Override
        protected void configure() {
            install(new TestAppModule(dataSource) {
                @Override
                protected void configureTest() {
                    setProperty(stringKey("action.fileLog.pathPrefix"), logDir.toString());
                    setProperty(booleanKey("memcached.available"), true);
                    setProperty(stringKey("memcached.servers"), "127.0.0.1:" + memcached.port);
                    setProperty(new PropertyKey<>("memcached.timeOut", TimeLength.class), TimeLength.seconds(2));
                }
            });
            install(new AbstractWebServiceFrameworkModule() {
                @Override
                protected void configureWebServices() {
                    install(SoapServiceTest.CachedModule.class);
                }
            });
            install(new AbstractRESTServiceFrameworkModule() {
                @Override
                protected void configureRESTServices() {
                }
            });
        }
    }

    @BeforeAll
    static void start() throws Exception {
        memcached = TestMemcached.start(logDir.resolve("memcached.log").toFile(), Map.of());
        dataSource = TestDatabase.create();
        app = TestWebApp.start(Config.class, null, true);
    }

    @AfterAll
    static void stop() throws Exception {
        // The singleton memcached client is shut down before the app closes; the finally block
        // closes the test server even if either step throws.
        try {
            if (app != null) {
                TestMemcached.shutdown(InjectorContextListener.getInjector(app.context.getServletContext())
                        .getInstance(SpymemcachedClientFactory.class).getSingletonClient());
                app.close();
            }
        } finally {
            memcached.close();
        }
    }

    /**
     * Sends one text-protocol command ending in CRLF and collects reply lines up to END (the end
     * of a stats reply) or OK (the flush_all reply), or until the stream ends; the two-second read
     * timeout turns a reply with neither marker into an exception instead of a hang.
     */
    static String memcached(String command) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", memcached.port)) {
            socket.setSoTimeout(2000);
            socket.getOutputStream().write((command + "\r\n").getBytes(StandardCharsets.US_ASCII));
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            StringBuilder answer = new StringBuilder();
            for (String line = reader.readLine(); line != null && !line.equals("END") && !line.equals("OK"); line = reader.readLine())
                answer.append(line).append('\n');
            return answer.toString();
        }
    }

    /**
     * Polls stats every 20 ms for up to five seconds instead of checking once, so the test does
     * not depend on when the stored items reach the server; on timeout the assertion message shows
     * the last stats reply.
     */
    static void awaitItems(int count) throws Exception {
        long deadline = System.currentTimeMillis() + 5000;
        while (!memcached("stats").contains("STAT curr_items " + count + "\n")) {
            assertTrue(System.currentTimeMillis() < deadline, memcached("stats"));
            Thread.sleep(20);
        }
    }

    static String call() {
        WebService webService = new WebService();
        webService.setServiceURL(app.url + "/ws/cached");
        webService.security().provideUserNameToken("dave", "secret");
        return webService.getClient(Echo.class).echo("x");
    }

    @Test
    void keepsAuthenticationAndPermissionInMemcached() throws Exception {
        // The first call misses the cache, so the user is authenticated and authorized once, and
        // two items are then expected in memcached.
        assertTrue(call().startsWith("x|dave|dave|"));
        awaitItems(2);
        // After flush_all the next call must check again (counts 2); after the server stops, the
        // call is still answered and checks a third time, with the asserted reply prefix one field
        // shorter than before.
        call();
        assertEquals(1, calls("authenticate:dave"));
        assertEquals(1, calls("authorize:dave"));
        memcached("flush_all");
        call();
        assertEquals(2, calls("authenticate:dave"));
        assertEquals(2, calls("authorize:dave"));

        assertTrue(memcached.stop());
        assertTrue(call().startsWith("x|dave|"));
        assertEquals(3, calls("authenticate:dave"));
        assertEquals(3, calls("authorize:dave"));
    }
}
