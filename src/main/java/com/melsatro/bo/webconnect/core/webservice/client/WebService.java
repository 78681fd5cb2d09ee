/*
 * Builds SOAP client proxies for a given service interface with the Apache CXF JAX-WS proxy
 * factory. The @Inject setters, mostly fed by optional properties, store settings in fields, and
 * header and security calls add to them; getClient reads all of it when called, so these must run
 * before getClient for that client to see them. getClient creates a fresh bus and factory, sets
 * MTOM, logging interceptors and optional security, then tunes the HTTP conduit (timeouts,
 * chunking, basic auth, headers, TLS). It wraps the CXF proxy in a JDK dynamic proxy that logs
 * each call's elapsed time, and each call returns a separate client holding copies of the header
 * collections.
 */
package com.melsatro.bo.webconnect.core.webservice.client;

import com.melsatro.bo.webconnect.core.http.SelfSignedX509TrustManager;
import com.melsatro.bo.webconnect.core.inject.Inject;
import com.melsatro.bo.webconnect.core.inject.property.Property;
import com.melsatro.bo.webconnect.core.log.Logger;
import com.melsatro.bo.webconnect.core.log.LoggerImpl;
import com.melsatro.bo.webconnect.core.property.PropertyKey;
import com.melsatro.bo.webconnect.core.util.ClasspathResource;
import com.melsatro.bo.webconnect.core.util.StopWatch;
import com.melsatro.bo.webconnect.core.util.StringUtils;
import com.melsatro.bo.webconnect.core.util.TimeLength;
import com.melsatro.bo.webconnect.core.webservice.client.log.LogInInterceptor;
import com.melsatro.bo.webconnect.core.webservice.client.log.LogOutInterceptor;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;

import org.apache.cxf.bus.CXFBusFactory;
import org.apache.cxf.configuration.jsse.TLSClientParameters;
import org.apache.cxf.configuration.security.AuthorizationPolicy;
import org.apache.cxf.endpoint.Client;
import org.apache.cxf.frontend.ClientProxy;
import org.apache.cxf.headers.Header;
import org.apache.cxf.jaxws.JaxWsProxyFactoryBean;
import org.apache.cxf.message.Message;
import org.apache.cxf.transport.http.HTTPConduit;

public class WebService {
    /**
     * Used as both connect and receive timeout unless setTimeOut receives a non-null value; CXF
     * reads a zero timeout, as in NO_TIME_OUT, as no limit.
     */
    public static final TimeLength DEFAULT_TIME_OUT = TimeLength.minutes(2);
    public static final TimeLength NO_TIME_OUT = TimeLength.ZERO;

    static final String PROPERTY_KEY_SSL_CLIENT_KEYPATH = "webserviceClient.ssl.client.keyPath";
    static final String PROPERTY_KEY_SSL_CLIENT_KEYTYPE = "webserviceClient.ssl.client.keyType";
    static final String PROPERTY_KEY_SSL_CLIENT_KEYPASSWORD = "webserviceClient.ssl.client.keyPassword";
    static final String PROPERTY_KEY_SSL_CLIENT_ENABLE_2WAY_VALIDATION = "webserviceClient.ssl.client.enable2way.validation";

    static final String PROPERTY_KEY_SERVICE_URL = "webserviceClient.serviceURL";
    static final String PROPERTY_KEY_ACCEPT_SELF_SIGNED_CERT = "webserviceClient.acceptSelfSignedCert";
    static final String PROPERTY_KEY_TIME_OUT = "webserviceClient.timeOut";
    static final String PROPERTY_KEY_ALLOW_CHUNKING = "webserviceClient.allowChunking";
    static final String PROPERTY_KEY_BASIC_AUTH_USER = "webserviceClient.basicAuth.user";
    static final String PROPERTY_KEY_BASIC_AUTH_PASSWORD = "webserviceClient.basicAuth.password";
    static final String PROPERTY_KEY_SEND_MTOM_MESSAGE = "webserviceClient.sendMTOMMessage";

    public static final PropertyKey<String> PROPERTY_SSL_CLIENT_KEYPATH = PropertyKey.stringKey(PROPERTY_KEY_SSL_CLIENT_KEYPATH);
    public static final PropertyKey<String> PROPERTY_SSL_CLIENT_KEYTYPE = PropertyKey.stringKey(PROPERTY_KEY_SSL_CLIENT_KEYTYPE);
    public static final PropertyKey<String> PROPERTY_SSL_CLIENT_KEYPASSWORD = PropertyKey.stringKey(PROPERTY_KEY_SSL_CLIENT_KEYPASSWORD);

    public static final PropertyKey<Boolean> PROPERTY_SSL_CLIENT_ENABLE_2WAY_VALIDATION = PropertyKey.booleanKey(PROPERTY_KEY_SSL_CLIENT_ENABLE_2WAY_VALIDATION);
    public static final PropertyKey<String> PROPERTY_SERVICE_URL = PropertyKey.stringKey(PROPERTY_KEY_SERVICE_URL);
    public static final PropertyKey<Boolean> PROPERTY_ACCEPT_SELF_SIGNED_CERT = PropertyKey.booleanKey(PROPERTY_KEY_ACCEPT_SELF_SIGNED_CERT);
    public static final PropertyKey<TimeLength> PROPERTY_TIME_OUT = new PropertyKey<TimeLength>(PROPERTY_KEY_TIME_OUT, TimeLength.class);
    public static final PropertyKey<Boolean> PROPERTY_ALLOW_CHUNKING = PropertyKey.booleanKey(PROPERTY_KEY_ALLOW_CHUNKING);
    public static final PropertyKey<String> PROPERTY_BASIC_AUTH_USER = PropertyKey.stringKey(PROPERTY_KEY_BASIC_AUTH_USER);
    public static final PropertyKey<String> PROPERTY_BASIC_AUTH_PASSWORD = PropertyKey.stringKey(PROPERTY_KEY_BASIC_AUTH_PASSWORD);
    public static final PropertyKey<Boolean> PROPERTY_SEND_MTOM_MESSAGE = PropertyKey.booleanKey(PROPERTY_KEY_SEND_MTOM_MESSAGE);

    /**
     * Read only by getKeyManagers, which runs only when two-way validation is on and the address
     * is https.
     */
    String sslClientKeyPath;
    String sslClientKeyType;
    String sslClientKeyPassword;
    boolean sslClientEnable2wayValidation = false;

    String serviceURL;
    TimeLength timeOut = DEFAULT_TIME_OUT;

    /**
     * Stays null unless setBasicCredentials got a user; when set, it is applied to every conduit
     * built afterward.
     */
    AuthorizationPolicy basicAuthPolicy;
    boolean allowChunking = true;

    /**
     * Captured by the logging interceptors and the timing proxy when getClient runs, so a later
     * setLogger does not affect clients already built.
     */
    Logger logger = new LoggerImpl();

    boolean acceptSelfSignedCert = false;
    boolean sendMTOMMessage = false;

    /**
     * Created on first setHTTPHeader; each name maps to a one-element list and keeps insertion
     * order.
     */
    Map<String, List<String>> httpHeaders;
    List<org.apache.cxf.headers.Header> soapHeaders;

    /**
     * Null means getClient adds no security interceptor.
     */
    WebServiceSecurity webServiceSecurity;

    public <T> T getClient(final Class<T> serviceInterface) {
        // A null or blank URL is rejected before any CXF object is built.
        if (!StringUtils.hasText(this.serviceURL)) {
            throw new IllegalArgumentException("serviceURL can not be empty");
        }
        this.logger.log(WebService.class, "creating webservice client, serviceInterface=" + serviceInterface.getName() + ", serviceURL=" + this.serviceURL);

        JaxWsProxyFactoryBean factory = new JaxWsProxyFactoryBean();

        // Each client gets its own new bus instead of the thread default bus.
        factory.setBus(new CXFBusFactory().createBus());
        factory.setAddress(this.serviceURL);
        factory.setServiceClass(serviceInterface);

        // Properties and interceptors must be on the factory before create(), which builds the
        // client and its interceptor chains from them.
        configureMTOM(factory);
        addSOAPLoggingInterceptor(factory);
        if (webServiceSecurity != null) {
            webServiceSecurity.buildSecurityInterceptor(factory);
        }
        T proxy = (T) factory.create();
        Client client = ClientProxy.getClient(proxy);
        // The cast relies on the HTTP transport.
        HTTPConduit conduit = (HTTPConduit) client.getConduit();
        // With the default of two minutes, both timeouts become 120000 ms.
        conduit.getClient().setConnectionTimeout(this.timeOut.toMilliseconds());
        conduit.getClient().setReceiveTimeout(this.timeOut.toMilliseconds());
        conduit.getClient().setAllowChunking(this.allowChunking);
        addBasicAuthPolicy(conduit);

        addHTTPHeaders(client);
        addSOAPHeaders(client);

        // The prefix check is case-sensitive on the address string, so TLS parameters are set only
        // for a lowercase "https" scheme.
        if (factory.getAddress().startsWith("https")) {
            TLSClientParameters params = new TLSClientParameters();
            // Replaces the default trust managers with SelfSignedX509TrustManager and turns off
            // the host-name (CN) check.
            if (this.acceptSelfSignedCert) {
                params.setDisableCNCheck(true);
                params.setTrustManagers(new javax.net.ssl.TrustManager[]{new SelfSignedX509TrustManager()});
            }
            if (this.sslClientEnable2wayValidation) {
                // getKeyManagers returns null on any load error, and that null is passed on here.
                params.setKeyManagers(getKeyManagers());
            }
            conduit.setTlsClientParameters(params);
        }

        // Callers receive the timing wrapper, not the CXF proxy itself.
        return createElapsedTimeLoggingProxy(proxy, serviceInterface);
    }

    /**
     * Loads the key store from the classpath using the configured type and password, with the same
     * password used for store and keys. Any exception while loading, including one caused by an
     * unset path, type or password, is logged and null is returned.
     */
    private KeyManager[] getKeyManagers()  {
        KeyManager[] keyManagers = null;
        try {
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            ClasspathResource keyStoreResource = new ClasspathResource(this.sslClientKeyPath);

            // The whole resource is read into memory and wrapped, so the stream needs no closing.
            InputStream is = new ByteArrayInputStream(keyStoreResource.getBytes());
            KeyStore keyStore = KeyStore.getInstance(this.sslClientKeyType);
            keyStore.load(is, sslClientKeyPassword.toCharArray());
            factory.init(keyStore, this.sslClientKeyPassword.toCharArray());
            keyManagers = factory.getKeyManagers();
        } catch (Exception e) {
            logger.log(WebService.class, "Error", e);
        }
        return keyManagers;
    }

    /**
     * Creates the instance lazily and returns the same one afterward, so settings made through it
     * apply to clients built later; setWebServiceSecurity can replace it.
     */
    public WebServiceSecurity security() {
        if (this.webServiceSecurity == null) {
            this.webServiceSecurity = new WebServiceSecurity();
        }
        return webServiceSecurity;
    }


    /**
     * Appends in call order; duplicates are kept, and the list is never cleared by this class.
     */
    public void setSOAPHeader(org.apache.cxf.headers.Header header) {
        if (this.soapHeaders == null) {
            this.soapHeaders = new LinkedList<>();
        }
        this.soapHeaders.add(header);
    }

    /**
     * Copies the list so later setSOAPHeader calls don't change the headers of clients already
     * built.
     */
    private void addSOAPHeaders(Client client) {
        if (this.soapHeaders != null) {
            client.getRequestContext().put(org.apache.cxf.headers.Header.HEADER_LIST, new LinkedList<>(this.soapHeaders));
        }
    }

    /**
     * Replaces any earlier value for the same name: setting "X" to "a" and then "b" leaves X=[b].
     */
    public void setHTTPHeader(String name, String value) {
        if (this.httpHeaders == null) {
            this.httpHeaders = new LinkedHashMap<>();
        }
        ArrayList<String> values = new ArrayList<>(1);
        values.add(value);
        this.httpHeaders.put(name, values);
    }

    /**
     * Shallow copy of the map; the value lists are shared, but setHTTPHeader always puts a new
     * list rather than changing an existing one.
     */
    private void addHTTPHeaders(Client client) {
        if (this.httpHeaders != null) {
            client.getRequestContext().put(Message.PROTOCOL_HEADERS, new LinkedHashMap<>(this.httpHeaders));
        }
    }

    /**
     * Replaces any properties already on the factory; "mtom-enabled" is the CXF key that switches
     * MTOM attachments on or off.
     */
    private void configureMTOM(JaxWsProxyFactoryBean factory) {
        HashMap properties = new HashMap();
        properties.put("mtom-enabled", this.sendMTOMMessage);
        factory.setProperties(properties);
    }

    <T> T createElapsedTimeLoggingProxy(final T client, final Class<T> serviceInterface) {
        // The wrapper implements only serviceInterface, so casts to other interfaces of the CXF
        // proxy fail on it; Object methods such as toString also pass through and get timed.
        return (T) Proxy.newProxyInstance(serviceInterface.getClassLoader(),
                new Class[]{serviceInterface}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] arguments) throws Throwable {
                        StopWatch watch = new StopWatch();
                        try {
                            return method.invoke(client, arguments);
                        } catch (InvocationTargetException e) {
                            // Unwraps reflection's wrapper so callers see the service's own
                            // exception, such as a SOAP fault.
                            throw e.getTargetException();
                        } finally {
                            // In finally, so elapsed time is logged for failed calls as well as
                            // successful ones.
                            logger.log(WebService.class, String.format("invoked web service, method=%s, elapsedTime=%d(ms)",
                                    method.getName(), watch.elapsedTime()));
                        }
                    }
                });
    }

    /**
     * One outbound and one inbound interceptor, both writing to the current logger.
     */
    private void addSOAPLoggingInterceptor(JaxWsProxyFactoryBean factory) {
        factory.getOutInterceptors().add(new LogOutInterceptor(logger));
        factory.getInInterceptors().add(new LogInInterceptor(logger));
    }

    /**
     * No-op when no credentials were injected.
     */
    void addBasicAuthPolicy(HTTPConduit conduit) {
        if (basicAuthPolicy != null) {
            conduit.setAuthorization(basicAuthPolicy);
        }
    }

    /**
     * Only a non-null user creates a policy, and the password may be null; a null user leaves any
     * earlier policy unchanged.
     */
    @Inject
    public void setBasicCredentials(@Property(value = PROPERTY_KEY_BASIC_AUTH_USER, optional = true) String user,
                                    @Property(value = PROPERTY_KEY_BASIC_AUTH_PASSWORD, optional = true) String password) {
        if (user != null) {
            this.basicAuthPolicy = new AuthorizationPolicy();
            this.basicAuthPolicy.setUserName(user);
            this.basicAuthPolicy.setPassword(password);
        }
    }

    /**
     * A null value keeps the current timeout, two minutes by default.
     */
    @Inject
    public void setTimeOut(@Property(value = PROPERTY_KEY_TIME_OUT, optional = true) TimeLength timeOut) {
        if (timeOut != null) {
            this.timeOut = timeOut;
        }
    }

    /**
     * A null value keeps the current setting, false by default.
     */
    @Inject
    public void sendMTOMMessage(@Property(value = PROPERTY_KEY_SEND_MTOM_MESSAGE, optional = true) Boolean sendMTOMMessage) {
        if (sendMTOMMessage != null) {
            this.sendMTOMMessage = sendMTOMMessage;
        }
    }

    /**
     * A null value keeps chunking at its current setting, true by default.
     */
    @Inject
    public void setAllowChunking(@Property(value = PROPERTY_KEY_ALLOW_CHUNKING, optional = true) Boolean allowChunking) {
        if (allowChunking != null) {
            this.allowChunking = allowChunking;
        }
    }

    /**
     * Unlike the other setters, this assigns null too, so a missing property leaves serviceURL
     * null and getClient then throws.
     */
    @Inject
    public void setServiceURL(@Property(value = PROPERTY_KEY_SERVICE_URL, optional = true) String serviceURL) {
        this.serviceURL = serviceURL;
    }

    /**
     * A null value keeps self-signed certificates rejected by default.
     */
    @Inject
    public void setAcceptSelfSignedCert(@Property(value = PROPERTY_KEY_ACCEPT_SELF_SIGNED_CERT, optional = true) Boolean acceptSelfSignedCert) {
        if (acceptSelfSignedCert != null) {
            this.acceptSelfSignedCert = acceptSelfSignedCert;
        }
    }

    /**
     * No null check; a null logger makes getClient fail at its first log call.
     */
    @Inject
    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    /**
     * Replaces any instance made by security(); passing null removes the security interceptor from
     * later clients.
     */
    @Inject
    public void setWebServiceSecurity(WebServiceSecurity webServiceSecurity) {
        this.webServiceSecurity = webServiceSecurity;
    }

    /**
     * Classpath location passed to ClasspathResource when key managers are built.
     */
    @Inject
    public void setSslClientKeyPath(@Property(value = PROPERTY_KEY_SSL_CLIENT_KEYPATH, optional = true) String sslClientKeyPath) {
        this.sslClientKeyPath = sslClientKeyPath;
    }

    /**
     * Key store type passed to KeyStore.getInstance.
     */
    @Inject
    public void setSslClientKeyType(@Property(value = PROPERTY_KEY_SSL_CLIENT_KEYTYPE, optional = true) String sslClientKeyType) {
        this.sslClientKeyType = sslClientKeyType;
    }

    /**
     * Used both to open the key store and to unlock its keys.
     */
    @Inject
    public void setSslClientKeyPassword(@Property(value = PROPERTY_KEY_SSL_CLIENT_KEYPASSWORD, optional = true) String sslClientKeyPassword) {
        this.sslClientKeyPassword = sslClientKeyPassword;
    }

    /**
     * A null value keeps two-way validation off by default.
     */
    @Inject
    public void setSslClientEnable2wayValidation(@Property(value = PROPERTY_KEY_SSL_CLIENT_ENABLE_2WAY_VALIDATION, optional = true) Boolean sslClientEnable2wayValidation) {
        if (sslClientEnable2wayValidation != null) {
            this.sslClientEnable2wayValidation = sslClientEnable2wayValidation;
        }
    }
}
