package com.melsatro.bo.webconnect.core.ldap;

import com.melsatro.bo.webconnect.core.http.SelfSignedX509TrustManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class SelfSignedX509TrustSSLSocketFactory extends SocketFactory {
	private static final SSLSocketFactory SOCKET_FACTORY;
	
	static {
		// A failure to build the context is rethrown as IllegalStateException, which fails class
		// initialization, so the factory cannot be used at all.
		try {
			SSLContext context = SSLContext.getInstance("SSL");
	        context.init(null, new TrustManager[]{new SelfSignedX509TrustManager()}, new SecureRandom());
	        
			SOCKET_FACTORY = context.getSocketFactory();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Each call returns a new wrapper around the same shared factory.
	 */
	public static SocketFactory getDefault() {
		return new SelfSignedX509TrustSSLSocketFactory();
	}

    /**
     * JNDI can connect through an unconnected socket to apply a connect timeout, and
     * createLDAPContext always sets one.
     */
    public Socket createSocket() throws IOException {
		return SOCKET_FACTORY.createSocket();
	}

	public Socket createSocket(String host, int port) throws IOException {
		return SOCKET_FACTORY.createSocket(host, port);
	}

	public Socket createSocket(InetAddress host, int port) throws IOException {
		return SOCKET_FACTORY.createSocket(host, port);
	}

	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return SOCKET_FACTORY.createSocket(host, port, localHost, localPort);
	}

	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return SOCKET_FACTORY.createSocket(address, port, localAddress, localPort);
	}
}
