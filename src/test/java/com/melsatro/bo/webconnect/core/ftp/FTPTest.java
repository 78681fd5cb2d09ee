/*
 * Starts one embedded Apache FtpServer for the whole class. It has two loopback listeners on free
 * ports: one plain, and one TLS listener whose data connections use implicit SSL. A single user
 * has write permission and a temporary home directory. Each test builds the FTP component through
 * TestInjector with properties that point at one of the ports, then runs a callback against the
 * client it supplies. The tests check a store, list, retrieve and delete round trip on both
 * listeners, and that login errors, callback exceptions and missing settings come out as
 * exceptions.
 */
package com.melsatro.bo.webconnect.core.ftp;

import static com.melsatro.bo.webconnect.core.support.TestInjector.instance;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.nio.file.*;
import java.util.List;

import org.apache.ftpserver.*;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.*;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

class FTPTest {
    @TempDir
    static Path dir;
    static FtpServer server;
    static int plainPort, sslPort;

    @BeforeAll
    static void start() throws Exception {
        FtpServerFactory factory = new FtpServerFactory();
        PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
        // The properties file is created first because the user manager saves users into it.
        // Files.createFile would throw if the file already existed, which cannot happen in a fresh
        // temp directory.
        users.setFile(Files.createFile(dir.resolve("users.properties")).toFile());
        UserManager userManager = users.createUserManager();
        BaseUser user = new BaseUser();
        user.setName("user");
        user.setPassword("pw");
        Files.createDirectories(dir.resolve("home"));
        user.setHomeDirectory(dir.resolve("home").toString());
        // The round trip stores and deletes files, so the user needs WritePermission on top of
        // plain login.
        user.setAuthorities(List.of(new WritePermission()));
        userManager.save(user);
        factory.setUserManager(userManager);
        ListenerFactory plain = new ListenerFactory();
        plain.setServerAddress("127.0.0.1");
        // Port 0 lets the operating system pick a free port; the real number is read back once the
        // server runs.
        plain.setPort(0);
        factory.addListener("default", plain.createListener());
        SslConfigurationFactory ssl = new SslConfigurationFactory();
        ssl.setKeystoreFile(new File(FTPTest.class.getResource("/clients/tls.p12").toURI()));
        ssl.setKeystoreType("PKCS12");
        ssl.setKeystorePassword("changeit");
        ListenerFactory secure = new ListenerFactory();
        secure.setServerAddress("127.0.0.1");
        secure.setPort(0);
        secure.setSslConfiguration(ssl.createSslConfiguration());
        // like a server that forces protected data connections: unprotected transfers fail
        DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
        // With implicit SSL on this listener's data connections, a client that opens unprotected
        // data channels cannot transfer anything here.
        data.setImplicitSsl(true);
        secure.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
        factory.addListener("ssl", secure.createListener());
        server = factory.createServer();
        server.start();
        // Read after server.start() because, with port 0, the bound port exists only once the
        // listener has bound.
        plainPort = factory.getListener("default").getPort();
        sslPort = factory.getListener("ssl").getPort();
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /**
     * Every setting goes in as a string property, the way TestInjector hands them to FTP; the port
     * and SSL flag choose which listener the client talks to.
     */
    static FTP ftp(int port, boolean ssl, String password) {
        return instance(FTP.class, "ftp.host", "127.0.0.1", "ftp.port", String.valueOf(port), "ftp.useSSL", String.valueOf(ssl),
                "ftp.user", "user", "ftp.password", password, "ftp.timeOut", "5000");
    }

    @Test
    void storesListsRetrievesAndDeletesOverFtpAndFtps() {
        // The same steps run first on the plain listener and then on the TLS one. The name embeds
        // the flag, so the TLS pass uses "file-true.txt".
        for (boolean ssl : new boolean[]{false, true}) {
            String name = "file-" + ssl + ".txt";
            ftp(ssl ? sslPort : plainPort, ssl, "pw").execute(client -> {
                assertTrue(client.storeFile(name, new ByteArrayInputStream("hello".getBytes(UTF_8))));
                assertTrue(List.of(client.listNames()).contains(name));
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                assertTrue(client.retrieveFile(name, out));
                assertEquals("hello", out.toString(UTF_8));
                assertTrue(client.deleteFile(name));
                // Both passes share one home directory, so an empty listing after the delete also
                // shows that nothing from the earlier pass was left behind.
                assertEquals(0, client.listNames().length);
            });
        }
    }

    @Test
    void failuresSurfaceAsFTPException() {
        // Callback exceptions are wrapped in FTPException too (see the second case), so the
        // message check is what tells a real login failure apart from a wrapped fail().
        FTPException login = assertThrows(FTPException.class, () -> ftp(plainPort, false, "wrong").execute(client -> fail()));
        assertTrue(login.getMessage().contains("failed to login"), login.getMessage());
        FTPException inside = assertThrows(FTPException.class, () -> ftp(plainPort, false, "pw").execute(client -> {
            throw new IllegalStateException("boom");
        }));
        assertInstanceOf(IllegalStateException.class, inside.getCause());
        // With no properties at all, the component is expected to refuse with
        // IllegalArgumentException rather than FTPException.
        assertThrows(IllegalArgumentException.class, () -> instance(FTP.class).execute(client -> fail()));
    }
}
