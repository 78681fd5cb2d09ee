package com.melsatro.bo.webconnect.core.support;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import com.melsatro.memcached.client.EHISpyMemcachedClient;

import net.spy.memcached.MemcachedClient;

/**
 * The memcached of the Debian package, started on a free loopback port.
 */
public final class TestMemcached implements AutoCloseable {
    public final int port;
    private final Process process;

    private TestMemcached(int port, Process process) {
        this.port = port;
        this.process = process;
    }

    public static TestMemcached start(File log, Map<String, String> environment, String... arguments) throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        List<String> command = new ArrayList<>(List.of("/usr/bin/memcached", "-l", "127.0.0.1", "-p", String.valueOf(port), "-U", "0", "-u", System.getProperty("user.name")));
        command.addAll(List.of(arguments));
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log);
        builder.environment().putAll(environment);
        Process process = builder.start();
        for (long end = System.currentTimeMillis() + 10_000; ; Thread.sleep(50)) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return new TestMemcached(port, process);
            } catch (java.io.IOException e) {
                assertTrue(process.isAlive() && System.currentTimeMillis() < end, "memcached did not start");
            }
        }
    }

    /**
     * Shuts down the spymemcached client behind the wrapper, which has no close of its own.
     */
    public static void shutdown(EHISpyMemcachedClient client) throws Exception {
        Field field = EHISpyMemcachedClient.class.getDeclaredField("client");
        field.setAccessible(true);
        ((MemcachedClient) field.get(client)).shutdown(2, TimeUnit.SECONDS);
    }

    /**
     * @return whether the process ended within five seconds
     */
    public boolean stop() throws InterruptedException {
        process.destroy();
        return process.waitFor(5, TimeUnit.SECONDS);
    }

    @Override
    public void close() throws Exception {
        stop();
    }
}
