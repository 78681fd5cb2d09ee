/*
 * Calls a remote MBean server over JMX RMI with username and password credentials. Each invoke or
 * getAttribute opens a fresh connection to the URL built from host, port and JNDI path. It
 * performs one request and then closes the connection in a finally block, so no connection is held
 * between calls. The MBeanName overloads turn the name into an ObjectName and delegate to the
 * ObjectName overloads. Host, port and JNDI path can be changed between calls and apply from the
 * next connection on.
 */
package com.melsatro.bo.webconnect.core.jmx;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

public class JMXConnectorClient {

    private String host;
    private final String user;
    private final String pwd;
    /**
     * Defaults come from JMXConstant, so an unchanged client connects to port 1099 under /jmxrmi.
     */
    private String jndiPath = JMXConstant.JMX_CONNECTER_SERVER_JNDI;
    private int port = JMXConstant.JMX_CONNECTER_SERVER_PORT;

    public JMXConnectorClient(String host, String username, String password) {
        this.host = host;
        this.user = username;
        this.pwd = password;
    }

    public Object invoke(
            MBeanName mbeanName, String operationName, Object[] params, String[] signature) throws
            InstanceNotFoundException, MBeanException, ReflectionException, IOException {
        try {
            // A malformed name string is rethrown unchecked as JMXException instead of as one of
            // the declared exceptions.
            return invoke(new ObjectName(mbeanName.objectName()), operationName, params, signature);
        } catch (MalformedObjectNameException e) {
            throw new JMXException(e);
        }
    }


    public Object invoke(
            ObjectName objectName, String operationName, Object[] params, String[] signature) throws
            InstanceNotFoundException, MBeanException, ReflectionException, IOException {

        JMXConnector jmxConnector = null;

        try {

            // Credentials go into the environment as a two-element array of user then password,
            // the form the standard JMX password authentication reads.
            String[] creds = {user, pwd};
            Map<String, Object> env = new HashMap<String, Object>();
            env.put(JMXConnector.CREDENTIALS, creds);

            // If connect throws, jmxConnector stays null, which closeConnector tolerates.
            jmxConnector = JMXConnectorFactory.connect(createJMXServiceURL(), env);
            MBeanServerConnection mbeanServerConnection = jmxConnector.getMBeanServerConnection();
            return mbeanServerConnection.invoke(objectName, operationName, params, signature);

        } finally {
            // Closing always runs. If close throws, its JMXException replaces the result or
            // exception of the call above.
            closeConnector(jmxConnector);
        }
    }

    public Object getAttribute(
            MBeanName mbeanName, String attribute) throws
            InstanceNotFoundException, AttributeNotFoundException, MalformedURLException, MBeanException, ReflectionException, IOException {
        try {
            return getAttribute(new ObjectName(mbeanName.objectName()), attribute);
        } catch (MalformedObjectNameException e) {
            throw new JMXException(e);
        }
    }

    public Object getAttribute(
            ObjectName objectName, String attribute) throws
            InstanceNotFoundException, AttributeNotFoundException, MalformedURLException, IOException, MBeanException, ReflectionException {

        JMXConnector connector = null;
        try {
            String[] creds = {user, pwd};
            Map<String, Object> env = new HashMap<String, Object>();
            env.put(JMXConnector.CREDENTIALS, creds);

            // Same per-call connect, single request and close as invoke.
            connector = JMXConnectorFactory.connect(createJMXServiceURL(), env);
            MBeanServerConnection mbeanServerConnection = connector.getMBeanServerConnection();
            return mbeanServerConnection.getAttribute(objectName, attribute);

        } finally {
            closeConnector(connector);
        }
    }

    /**
     * Null means no connection was opened, so there is nothing to close. An IOException on close
     * becomes unchecked.
     */
    private void closeConnector(JMXConnector connector) {
        try {
            if (connector != null) {
                connector.close();
            }
        } catch (IOException e) {
            throw new JMXException(e);
        }
    }

    private JMXServiceURL createJMXServiceURL() throws MalformedURLException {
        return new JMXServiceURL("service:jmx:rmi://" + host + "/jndi/rmi://" + host + ":" + port + jndiPath);
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getJndiPath() {
        return jndiPath;
    }

    public void setJndiPath(String jndiPath) {
        this.jndiPath = jndiPath;
    }
}
