/*
 * Starts a memcached process that requires SASL and checks that SpymemcachedClientFactory builds
 * an authenticating client from its properties. Setup creates a sasldb holding the user cache with
 * saslpasswd2, writes a SASL config that points at it, and starts memcached with -S and that
 * config directory. It then sets the system property that names the triple DES key resource,
 * because the factory gets its password in encrypted form. The factory() helper builds each
 * factory through the test injector; only the encrypted password changes between tests.
 */
package com.melsatro.bo.webconnect.core.cache;

import static com.melsatro.bo.webconnect.core.support.TestInjector.instance;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;

import java.io.OutputStream;
import java.nio.file.*;
import java.util.*;

import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

import com.melsatro.bo.webconnect.core.support.TestMemcached;
import com.melsatro.bo.webconnect.core.util.TripleDESUtils;
import com.melsatro.memcached.client.EHISpyMemcachedClient;
import com.melsatro.memcached.client.Key;

/**
 * Runs the memcached and saslpasswd2 of the Debian packages memcached and sasl2-bin.
 */
@Timeout(60)
class SpymemcachedClientFactoryTest {
    @TempDir
    static Path dir;
    static TestMemcached memcached;

    @BeforeAll
    static void start() throws Exception {
        Path sasldb = dir.resolve("sasldb");
        // -c creates the user, -p reads the password from standard input, -a sets the application
        // name memcached and -f sets the database file.
        Process passwd = new ProcessBuilder("/usr/sbin/saslpasswd2", "-p", "-a", "memcached", "-f", sasldb.toString(), "-c", "cache")
                .redirectErrorStream(true).start();
        // Closing standard input ends the password, so saslpasswd2 can finish.
        try (OutputStream in = passwd.getOutputStream()) {
            in.write("sasl-pw".getBytes());
        }
        // && keeps exitValue from being called when waitFor timed out, since exitValue throws for
        // a process still running.
        assertTrue(passwd.waitFor(10, SECONDS) && passwd.exitValue() == 0, "saslpasswd2 failed");
        // Allows only the PLAIN mechanism, which matches memcached.sasl.mech in factory().
        Files.writeString(dir.resolve("memcached.conf"), "mech_list: plain\nsasldb_path: " + sasldb + "\n");
        // SASL_CONF_PATH tells memcached's SASL library to look in dir for memcached.conf.
        memcached = TestMemcached.start(dir.resolve("log").toFile(), Map.of("SASL_CONF_PATH", dir.toString()), "-S");
        // Cleared again in stop(), so the key setting does not leak into other test classes.
        System.setProperty(TripleDESUtils.PROPERTY_KEY_SECRET_KEY, "clients/tripledes.key");
    }

    @AfterAll
    static void stop() throws Exception {
        System.clearProperty(TripleDESUtils.PROPERTY_KEY_SECRET_KEY);
        memcached.close();
    }

    static SpymemcachedClientFactory factory(String encryptedPassword) {
        return instance(SpymemcachedClientFactory.class, "memcached.servers", "127.0.0.1:" + memcached.port, "memcached.timeOut", "2000",
                "memcached.sasl.mech", "PLAIN", "memcached.sasl.plain.username", "cache",
                "memcached.sasl.plain.password", encryptedPassword);
    }

    @Test
    void setsAndGetsThroughSaslAuthenticatedClient() throws Exception {
        SpymemcachedClientFactory factory = factory("p/YkF6JA+rA=");
        EHISpyMemcachedClient client = factory.getSingletonClient();
        try {
            // Repeated calls return the same client instance.
            assertSame(client, factory.getSingletonClient());
            // A key with spaces and an equals sign must still store and load.
            Key key = new Key("test", "user CN=a b", String.class);
            client.set(key, 60, "value");
            assertEquals("value", client.get(key));
            assertNull(client.get(new Key("test", "other", String.class)));
        } finally {
            // Shut down in finally, so a failed assertion does not leave the client connected.
            TestMemcached.shutdown(client);
        }
    }

    @Test
    void refusedWithAWrongPasswordOrWithoutServers() throws Exception {
        // A different ciphertext, so the server refuses to authenticate; the refusal shows up as a
        // RuntimeException on the first get.
        EHISpyMemcachedClient client = factory("5mEOBhZH5Y9wmCBa4tsWog==").getSingletonClient();
        try {
            assertThrows(RuntimeException.class, () -> client.get(new Key("test", "k", String.class)));
        } finally {
            TestMemcached.shutdown(client);
        }
        // Without memcached.servers the factory cannot build a client and throws
        // IllegalStateException.
        assertThrows(IllegalStateException.class, () -> instance(SpymemcachedClientFactory.class).getSingletonClient());
    }
}
