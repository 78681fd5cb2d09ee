/*
 * Runs one caller-supplied operation against an FTP or FTPS server, opening and closing a fresh
 * connection on every call. Injected setters fill host, port, credentials, SSL flag and timeout. A
 * null value from a setter keeps the default, except for the host. execute checks the host, builds
 * the client and applies the connect timeout, then hands over to the two-argument execute. That
 * method connects, checks the reply, logs in, runs the operation and logs out. It turns every
 * failure into FTPException and disconnects in every case.
 */
package com.melsatro.bo.webconnect.core.ftp;

import com.melsatro.bo.webconnect.core.inject.Inject;
import com.melsatro.bo.webconnect.core.inject.property.Property;
import com.melsatro.bo.webconnect.core.log.Logger;
import com.melsatro.bo.webconnect.core.log.LoggerImpl;
import com.melsatro.bo.webconnect.core.property.PropertyKey;
import com.melsatro.bo.webconnect.core.util.Closure;
import com.melsatro.bo.webconnect.core.util.StopWatch;
import com.melsatro.bo.webconnect.core.util.StringUtils;
import com.melsatro.bo.webconnect.core.util.TimeLength;

import java.io.IOException;
import java.text.MessageFormat;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;

/**
 * Wrapper of apache-common-net <code>FTPClient</code>. <p> This class is not thread-safe, better not share any
 * instances.
 */
public class FTP {

	static final String PROPERTY_KEY_HOST = "ftp.host";
	static final String PROPERTY_KEY_PORT = "ftp.port";
	static final String PROPERTY_KEY_USER = "ftp.user";
	static final String PROPERTY_KEY_PASSWORD = "ftp.password";
	static final String PROPERTY_KEY_USE_SSL = "ftp.useSSL";
	static final String PROPERTY_KEY_TIME_OUT = "ftp.timeOut";

	public static final PropertyKey<String> PROPERTY_HOST = PropertyKey.stringKey(PROPERTY_KEY_HOST);
	public static final PropertyKey<Integer> PROPERTY_PORT = PropertyKey.intKey(PROPERTY_KEY_PORT);
	public static final PropertyKey<String> PROPERTY_USER = PropertyKey.stringKey(PROPERTY_KEY_USER);
	public static final PropertyKey<String> PROPERTY_PASSWORD = PropertyKey.stringKey(PROPERTY_KEY_PASSWORD);
	public static final PropertyKey<Boolean> PROPERTY_USE_SSL = PropertyKey.booleanKey(PROPERTY_KEY_USE_SSL);
	public static final PropertyKey<TimeLength> PROPERTY_TIME_OUT = new PropertyKey<>(PROPERTY_KEY_TIME_OUT,
			TimeLength.class);

	/**
	 * Converted to milliseconds and cast to int for the socket timeouts: 30 seconds becomes 30000.
	 */
	public static final TimeLength DEFAULT_TIME_OUT = TimeLength.seconds(30);
	/**
	 * Zero milliseconds, which Java sockets read as waiting without limit.
	 */
	public static final TimeLength NO_TIME_OUT = TimeLength.ZERO;

	static final String ANONYMOUS_USER = "anonymous";
	static final String ANONYMOUS_PASSWORD = "anonymous@";

	private Logger logger = new LoggerImpl();
	String host;
	/**
	 * FTPClient.DEFAULT_PORT is the standard FTP port 21; setPort replaces it only with a non-null
	 * value.
	 */
	int port = FTPClient.DEFAULT_PORT;
	boolean useSSL;
	String user = ANONYMOUS_USER;
	String password = ANONYMOUS_PASSWORD;
	TimeLength timeOut = DEFAULT_TIME_OUT;

	public void execute(Closure<FTPClient> operation) {
		// A null, empty or blank host fails here, before any client is created, because setHost
		// stores whatever it is given.
		if (!StringUtils.hasText(host))
			throw new IllegalArgumentException("host is required");
		FTPClient client = createFTPClient();
		client.setConnectTimeout((int) timeOut.toMilliseconds());
		execute(operation, client);
	}

	/**
	 * Uses the client as given and sets only the read timeout on it, so any connect timeout must
	 * already be set.
	 */
	void execute(Closure<FTPClient> operation, FTPClient client) {
		StopWatch watch = new StopWatch();
		try {
			logger.log(String.format("connecting to ftp, host=%s, port=%d", host, port));
			client.connect(host, port);
			// The read timeout acts on the open socket, so it is set after connect and not before.
			client.setSoTimeout((int) timeOut.toMilliseconds());
			int reply = client.getReplyCode();
			// Only a 2xx greeting reply counts as connected; a 4xx or 5xx reply throws, and
			// finally still disconnects.
			if (!FTPReply.isPositiveCompletion(reply))
				throw new FTPException(MessageFormat.format("failed to connect, host={0}, replyCode={1}", host, reply));
			if (!client.login(user, password))
				throw new FTPException(MessageFormat.format("failed to login, host={0}, user={1}", host, user));
			// With SSL the data channel is protected too, not only the control channel.
			if (client instanceof FTPSClient) {
				((FTPSClient) client).execPBSZ(0);
				((FTPSClient) client).execPROT("P");
			}
			operation.with(client);
			// Logout is reached only when the operation returns normally; otherwise the exception
			// skips it and finally disconnects.
			client.logout();
		} catch (FTPException e) {
			throw e;
		} catch (Exception e) {
			// Anything else, including runtime exceptions from the operation, becomes an
			// FTPException with it as cause.
			throw new FTPException(e);
		} finally {
			// Runs on success and failure alike, so no connection outlives the call.
			closeClient(client);
			logger.log(FTP.class, String.format("finished ftp operation, elapsedTime=%d", watch.elapsedTime()));
		}
	}

	private void closeClient(FTPClient client) {
		if (client.isConnected()) {
			try {
				client.disconnect();
			} catch (IOException e) {
				// An IOException on disconnect is only logged, so it never hides the exception
				// already leaving execute.
				logger.log(e.getMessage(), e);
			}
		}
	}

	FTPClient createFTPClient() {
		// The useSSL flag alone picks the class, so the PBSZ/PROT step in execute runs only for
		// FTPS.
		return useSSL ? new FTPSClient() : new FTPClient();
	}

	@Inject
	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	@Inject
	public void setHost(@Property(value = PROPERTY_KEY_HOST, optional = true) String host) {
		// Stored even when null; execute then rejects the missing host at call time.
		this.host = host;
	}

	@Inject
	public void setPort(@Property(value = PROPERTY_KEY_PORT, optional = true) Integer port) {
		if (port != null)
			this.port = port;
	}

	@Inject
	public void setUseSSL(@Property(value = PROPERTY_KEY_USE_SSL, optional = true) Boolean useSSL) {
		if (useSSL != null)
			this.useSSL = useSSL;
	}

	@Inject
	public void setUser(@Property(value = PROPERTY_KEY_USER, optional = true) String user) {
		if (user != null)
			this.user = user;
	}

	@Inject
	public void setPassword(@Property(value = PROPERTY_KEY_PASSWORD, optional = true) String password) {
		if (password != null)
			this.password = password;
	}

	@Inject
	public void setTimeOut(@Property(value = PROPERTY_KEY_TIME_OUT, optional = true) TimeLength timeOut) {
		if (timeOut != null)
			this.timeOut = timeOut;
	}

}
