/*
 * Default JNDI path and RMI registry port used to build JMXConnectorClient URLs.
 */
package com.melsatro.bo.webconnect.core.jmx;

public class JMXConstant {

    public static final String JMX_CONNECTER_SERVER_JNDI = "/jmxrmi";
    public static final int JMX_CONNECTER_SERVER_PORT = 1099;
}
