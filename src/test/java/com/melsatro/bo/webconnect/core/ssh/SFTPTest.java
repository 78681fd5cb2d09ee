/*
 * Runs an in-process SSHD server on the loopback address, with password login and an SFTP
 * subsystem rooted in a temp directory, and drives the SFTP class against it. Host-key checking
 * reads a known_hosts file under user.home. Each sftp call therefore makes a fresh home directory,
 * optionally writes the given known_hosts text into it, and points user.home at it before building
 * the client from properties. stop restores the original user.home.
 */
package com.melsatro.bo.webconnect.core.ssh;

import static com.melsatro.bo.webconnect.core.support.TestInjector.instance;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.*;
import java.security.KeyPair;
import java.util.List;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

import com.jcraft.jsch.ChannelSftp;

@Timeout(20)
class SFTPTest {
    @TempDir
    static Path dir;
    static SshServer server;
    static String hostKey;
    static String home;

    @BeforeAll
    static void start() throws Exception {
        server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        // Port 0 lets the system pick a free port, read back with getPort after start.
        server.setPort(0);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(dir.resolve("host.key")));
        server.setPasswordAuthenticator((user, password, session) -> "user".equals(user) && "pw".equals(password));
        server.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        server.setFileSystemFactory(new VirtualFileSystemFactory(Files.createDirectories(dir.resolve("root"))));
        server.start();
        // Takes the first host key; hostKey is a known_hosts line for it, in the [host]:port form
        // that known_hosts uses for a non-default port.
        KeyPair key = server.getKeyPairProvider().loadKeys(null).iterator().next();
        hostKey = "[127.0.0.1]:" + server.getPort() + " " + PublicKeyEntry.toString(key.getPublic()) + "\n";
        home = System.getProperty("user.home");
    }

    @AfterAll
    static void stop() throws Exception {
        System.setProperty("user.home", home);
        server.stop(true);
    }

    static SFTP sftp(String knownHosts) throws Exception {
        Path userHome = Files.createTempDirectory(dir, "home");
        // A null argument writes no .ssh directory at all, unlike an empty string, which writes an
        // empty file.
        if (knownHosts != null)
            Files.writeString(Files.createDirectories(userHome.resolve(".ssh")).resolve("known_hosts"), knownHosts);
        System.setProperty("user.home", userHome.toString());
        return instance(SFTP.class, "sftp.host", "127.0.0.1", "sftp.port", String.valueOf(server.getPort()),
                "sftp.user", "user", "sftp.password", "pw", "sftp.timeOut", "5000");
    }

    @Test
    void putsListsGetsAndRemoves() throws Exception {
        sftp(hostKey).execute(channel -> {
            channel.put(new ByteArrayInputStream("hello".getBytes(UTF_8)), "a.txt");
            assertEquals(List.of("a.txt"), channel.ls(".").stream().map(e -> ((ChannelSftp.LsEntry) e).getFilename())
                    .filter(name -> !name.startsWith(".")).toList());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            channel.get("a.txt", out);
            assertEquals("hello", out.toString(UTF_8));
            channel.rm("a.txt");
        });
        // The server's virtual root maps to dir/root, so the removal is checked on disk.
        assertFalse(Files.exists(dir.resolve("root/a.txt")));
    }

    @Test
    void refusesHostKeyNotInKnownHosts() throws Exception {
        // An empty file, a line for another address, and no known_hosts at all must each make
        // execute throw SSHException; the callback calls fail, so it must never be reached.
        for (String knownHosts : new String[]{"", hostKey.replace("127.0.0.1", "127.0.0.2"), null}) {
            SFTP sftp = sftp(knownHosts);
            assertThrows(SSHException.class, () -> sftp.execute(channel -> fail()), String.valueOf(knownHosts));
        }
    }
}
