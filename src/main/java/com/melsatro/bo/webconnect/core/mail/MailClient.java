/*
 * Connects to a mail store for the configured protocol, POP3 by default, using an optional host,
 * user and password. It passes the open store to a caller's Closure and then closes it. Settings
 * arrive by setter injection. Null leaves the protocol, user and password unchanged, but a null
 * host replaces the host. The logger must be injected before execute() runs, since execute() logs
 * each connection. Every failure, including one thrown by the operation itself, comes out as an
 * unchecked MailException.
 */
package com.melsatro.bo.webconnect.core.mail;

import com.melsatro.bo.webconnect.core.inject.Inject;
import com.melsatro.bo.webconnect.core.inject.property.Property;
import com.melsatro.bo.webconnect.core.log.Logger;
import com.melsatro.bo.webconnect.core.property.PropertyKey;
import com.melsatro.bo.webconnect.core.util.AssertUtils;
import com.melsatro.bo.webconnect.core.util.Closure;

import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;

/**
 * A mail client.
 */
public class MailClient {

    static final String PROPERTY_KEY_PROTOCOL = "mailClient.protocol";

    /**
     * Property key for protocol of the email server.
     */
    public static final PropertyKey<String> PROPERTY_PROTOCOL = PropertyKey.stringKey(PROPERTY_KEY_PROTOCOL);

    static final String PROPERTY_KEY_HOST = "mailClient.host";

    /**
     * Property key for host name of the email server.
     */
    public static final PropertyKey<String> PROPERTY_HOST = PropertyKey.stringKey(PROPERTY_KEY_HOST);

    static final String PROPERTY_KEY_USER = "mailClient.user";

    /**
     * Property key for user name for the email server.
     */
    public static final PropertyKey<String> PROPERTY_USER = PropertyKey.stringKey(PROPERTY_KEY_USER);

    static final String PROPERTY_KEY_PASSWORD = "mailClient.password";

    /**
     * Property key for password for the email server.
     */
    public static final PropertyKey<String> PROPERTY_PASSWORD = PropertyKey.stringKey(PROPERTY_KEY_PASSWORD);

    public static final String PROTOCOL_POP3 = "pop3";

    private Logger logger;


    /**
     * Passed to Session.getStore, so it must name a store protocol that JavaMail can provide.
     */
    private String protocol = PROTOCOL_POP3;

    private String host;
    private String user;
    private String password;

    /**
     * Executes the mail client operation.
     *
     * @param operation The operation to execute
     */
    public void execute(Closure<Store> operation) {
        // Checked before any session or connection is made.
        AssertUtils.assertHasText(host, "host is required");
        // getDefaultInstance returns one shared JavaMail session. The empty Properties matter only
        // on the first call in the process.
        Session session = Session.getDefaultInstance(new Properties(), null);
        Store store = null;
        try {
            store = session.getStore(protocol);
            // The log line includes the host and user but never the password.
            logger.log(MailClient.class, "connecting to mail server, host=" + host + ", user=" + user);
            store.connect(host, user, password);
            operation.with(store);
            // Closing inside the try lets a close failure become a MailException. The finally
            // block closes again to cover failures from getStore, connect or the operation.
            store.close();
        } catch (Exception e) {
            throw new MailException(e);
        } finally {
            closeStore(store);
        }
    }

    private void closeStore(Store store) {
        if (store != null) {
            try {
                store.close();
            } catch (MessagingException e) {
                // Close failures are logged and not rethrown, so an earlier exception is not
                // masked.
                logger.log(MailClient.class, e.getMessage(), e);
            }
        }
    }


    @Inject
    public void setProtocol(@Property(value = PROPERTY_KEY_PROTOCOL, optional = true) String protocol) {
        if (protocol != null) {
            this.protocol = protocol;
        }
    }

    @Inject
    public void setHost(@Property(value = PROPERTY_KEY_HOST, optional = true) String host) {
        // Unlike the other setters this assigns null as well, which makes execute() fail its host
        // check.
        this.host = host;
    }

    @Inject
    public void setUser(@Property(value = PROPERTY_KEY_USER, optional = true) String user) {
        if (user != null) {
            this.user = user;
        }
    }

    @Inject
    public void setPassword(@Property(value = PROPERTY_KEY_PASSWORD, optional = true) String password) {
        if (password != null) {
            this.password = password;
        }
    }

    @Inject
    public void setLogger(Logger logger) {
        this.logger = logger;
    }
}
