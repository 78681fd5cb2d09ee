/*
 * Tests annotation-driven MBean exposure through MBeanRepository, and remote access through
 * JMXConnectorClient. Counter is the annotated bean, and register gives it a three-key name in the
 * server that findMBeanServer returns. The first test reads and writes attributes, invokes
 * operations, inspects the MBeanInfo and re-registers a taken name. The second checks how unknown
 * or unusable names fail. The third starts an RMI registry and a password-checking connector
 * server on the loopback address and drives the client against them, including bad credentials and
 * a dead port.
 */
package com.melsatro.bo.webconnect.core.jmx;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.management.Attribute;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXPrincipal;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;
import javax.security.auth.Subject;

import org.junit.jupiter.api.Test;

class JMXTest {
    /**
     * Attribute names come from the annotation's name when one is given, else from the accessor:
     * getCount gives Count, isActive gives Active, setSecret gives a write-only Secret. getLabel
     * and setLabel share the name label, so they merge into one readable and writable attribute.
     * getBroken throws, to exercise error mapping.
     */
    @MBean("a counter")
    public static class Counter {
        int count;
        String label = "start";
        String secret;

        @MBeanAttribute(description = "the count")
        public int getCount() {
            return count;
        }

        @MBeanAttribute(name = "label")
        public String getLabel() {
            return label;
        }

        @MBeanAttribute(name = "label", description = "a label")
        public void setLabel(String label) {
            this.label = label;
        }

        @MBeanAttribute
        public boolean isActive() {
            return true;
        }

        @MBeanAttribute
        public void setSecret(String secret) {
            this.secret = secret;
        }

        @MBeanAttribute
        public String getBroken() {
            throw new IllegalStateException("broken");
        }

        /**
         * The first parameter is named by its annotation; the unnamed second one is exposed as p1.
         * The method returns the new count, so from 0 a call with 5 and 2 gives 10.
         */
        @MBeanOperation(description = "adds")
        public int add(@MBeanParameter(name = "amount") int amount, int times) {
            return count += amount * times;
        }

        /**
         * Exposed under the annotation's name reset, not the method name.
         */
        @MBeanOperation(name = "reset")
        public void clear() {
            count = 0;
        }
    }

    /**
     * Signature of add; the server looks an operation up by name and parameter types, so this must
     * match the two int parameters.
     */
    static final String[] INT_INT = {int.class.getName(), int.class.getName()};

    static MBeanName register(String service, Object bean) {
        // Keys appear in the object name in the order given here, which makes
        // webconnect:application=jmxtest,service=counter.
        MBeanName name = new MBeanName("webconnect", new MBeanNameKey("application", "jmxtest"), new MBeanNameKey("service", service));
        new MBeanRepository().registerMBean(name, bean);
        return name;
    }

    @Test
    void annotatedBeanExposesAttributesAndOperations() throws Exception {
        Counter counter = new Counter();
        MBeanName name = register("counter", counter);
        MBeanServer server = MBeanRepository.findMBeanServer();
        ObjectName objectName = new ObjectName(name.objectName());
        assertEquals("webconnect:application=jmxtest,service=counter", name.objectName());

        assertEquals("start", server.getAttribute(objectName, "label"));
        server.setAttribute(objectName, new Attribute("label", "changed"));
        assertEquals("changed", counter.label);
        server.setAttribute(objectName, new Attribute("Secret", "s"));
        assertEquals("s", counter.secret);
        assertEquals(true, server.getAttribute(objectName, "Active"));
        assertEquals(10, server.invoke(objectName, "add", new Object[]{5, 2}, INT_INT));
        assertEquals(10, server.getAttribute(objectName, "Count"));
        server.invoke(objectName, "reset", new Object[0], new String[0]);
        assertEquals(0, counter.count);

        MBeanInfo info = server.getMBeanInfo(objectName);
        assertEquals("a counter", info.getDescription());
        assertEquals(Set.of("Count", "label", "Active", "Secret", "Broken"),
                Arrays.stream(info.getAttributes()).map(a -> a.getName()).collect(Collectors.toSet()));
        assertTrue(Arrays.stream(info.getAttributes()).anyMatch(a -> a.getName().equals("label") && a.isReadable() && a.isWritable()
                && a.getDescription().equals("a label")));
        assertEquals(Set.of("add", "reset"), Arrays.stream(info.getOperations()).map(o -> o.getName()).collect(Collectors.toSet()));
        MBeanOperationInfo add = Arrays.stream(info.getOperations()).filter(o -> o.getName().equals("add")).findFirst().get();
        assertEquals("adds", add.getDescription());
        assertEquals("amount,p1", Arrays.stream(add.getSignature()).map(p -> p.getName()).collect(Collectors.joining(",")));

        // Registering a second Counter under a taken name keeps the first bean. Count then reads 0
        // because reset already cleared the first counter.
        assertSame(counter, new MBeanRepository().findMBean(name));
        register("counter", new Counter());
        assertSame(counter, new MBeanRepository().findMBean(name));
        assertEquals(0, server.getAttribute(objectName, "Count"));
    }

    @Test
    void unknownOrUnusableNamesFail() throws Exception {
        ObjectName name = new ObjectName(register("unknowns", new Counter()).objectName());
        MBeanServer server = MBeanRepository.findMBeanServer();
        assertThrows(AttributeNotFoundException.class, () -> server.getAttribute(name, "nope"));
        // Secret has only a setter, so reading it counts as not found; likewise Count has only a
        // getter, so writing it fails.
        assertThrows(AttributeNotFoundException.class, () -> server.getAttribute(name, "Secret"));
        assertThrows(AttributeNotFoundException.class, () -> server.setAttribute(name, new Attribute("Count", 3)));
        assertThrows(AttributeNotFoundException.class, () -> server.setAttribute(name, new Attribute("nope", 3)));
        // An unknown operation is reported as MBeanException, not as a missing attribute.
        assertThrows(MBeanException.class, () -> server.invoke(name, "nope", new Object[0], new String[0]));
        // The getter's own exception sits two causes below the ReflectionException.
        ReflectionException broken = assertThrows(ReflectionException.class, () -> server.getAttribute(name, "Broken"));
        assertEquals("broken", broken.getCause().getCause().getMessage());
        // getAttributes skips names it cannot read instead of failing, so only Count is returned.
        assertEquals(1, server.getAttributes(name, new String[]{"Count", "nope"}).size());
        // Looking up an unregistered name yields null rather than an exception.
        assertNull(new MBeanRepository().findMBean(new MBeanName("webconnect", new MBeanNameKey("service", "none"))));
    }

    @Test
    void connectorClientReadsAndInvokesThroughAConnectorServer() throws Exception {
        // Makes the RMI stubs advertise the loopback address, so the client dials the same
        // interface the sockets are bound to.
        System.setProperty("java.rmi.server.hostname", "127.0.0.1");
        RMIServerSocketFactory loopback = port -> new ServerSocket(port, 0, InetAddress.getLoopbackAddress());
        // A free port is found by binding port 0 and closing the socket; the registry then takes
        // that port.
        int port;
        try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        Registry registry = LocateRegistry.createRegistry(port, null, loopback);
        Map<String, Object> environment = new HashMap<>();
        environment.put(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, loopback);
        // Credentials arrive as a user/password String array; a wrong pair throws
        // SecurityException, which the intruder client below must see unchanged.
        environment.put(JMXConnectorServer.AUTHENTICATOR, (javax.management.remote.JMXAuthenticator) credentials -> {
            String[] pair = (String[]) credentials;
            if (!"admin".equals(pair[0]) || !"secret".equals(pair[1]))
                throw new SecurityException("bad credentials");
            return new Subject(true, Set.of(new JMXPrincipal(pair[0])), Set.of(), Set.of());
        });
        // The JNDI URL points the connector at the registry on the chosen port under jmxrmi.
        JMXConnectorServer connectorServer = JMXConnectorServerFactory.newJMXConnectorServer(
                new JMXServiceURL("service:jmx:rmi:///jndi/rmi://127.0.0.1:" + port + "/jmxrmi"), environment,
                MBeanRepository.findMBeanServer());
        connectorServer.start();
        try {
            Counter counter = new Counter();
            MBeanName name = register("remote", counter);
            JMXConnectorClient client = new JMXConnectorClient("localhost", "admin", "secret");
            // The client is pointed at the registry's port.
            client.setPort(port);
            // Count starts at 0, so add with 3 and 2 returns 6.
            assertEquals(6, client.invoke(name, "add", new Object[]{3, 2}, INT_INT));
            assertEquals(6, client.getAttribute(name, "Count"));
            // getAttribute also accepts a plain ObjectName and reaches the same bean.
            assertEquals(6, client.getAttribute(new ObjectName(name.objectName()), "Count"));
            assertThrows(InstanceNotFoundException.class, () -> client.getAttribute(
                    new MBeanName("webconnect", new MBeanNameKey("service", "none")), "Count"));
            assertThrows(AttributeNotFoundException.class, () -> client.getAttribute(name, "nope"));
            // A malformed MBeanName is rejected as JMXException before any remote call.
            assertThrows(JMXException.class, () -> client.invoke(new MBeanName("bad:name:"), "add", null, null));
            JMXConnectorClient intruder = new JMXConnectorClient("localhost", "admin", "wrong");
            intruder.setPort(port);
            assertThrows(SecurityException.class, () -> intruder.getAttribute(name, "Count"));
            // Picks a port that differs from the registry's, so the connection attempt fails with
            // an IOException.
            client.setPort(port == 1 ? 2 : 1);
            assertThrows(java.io.IOException.class, () -> client.getAttribute(name, "Count"));
        } finally {
            // Stops the connector and unexports the registry so its port and RMI threads are
            // released even when an assertion failed.
            connectorServer.stop();
            UnicastRemoteObject.unexportObject(registry, true);
        }
    }
}
