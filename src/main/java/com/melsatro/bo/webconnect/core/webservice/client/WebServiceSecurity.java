/*
 * Turns a set of configured options into an Apache CXF WSS4J outbound interceptor that adds
 * WS-Security headers to client SOAP requests. The @Inject methods and the two plain setters fill
 * package-private flags and credentials, and each returns this so calls can be chained.
 * buildSecurityInterceptor then reads these fields once. It first derives a space-separated action
 * list in buildOutAction, and if that list is empty nothing is added to the factory. Otherwise it
 * fills one WSS4J configuration map with timestamp, signature or username token, and encryption
 * entries, and registers the interceptor on the factory's outbound chain.
 */
package com.melsatro.bo.webconnect.core.webservice.client;

import com.melsatro.bo.webconnect.core.inject.Inject;
import com.melsatro.bo.webconnect.core.inject.property.Property;
import com.melsatro.bo.webconnect.core.property.PropertyKey;
import com.melsatro.bo.webconnect.core.util.AssertUtils;
import com.melsatro.bo.webconnect.core.util.ClasspathResource;
import com.melsatro.bo.webconnect.core.util.StringUtils;
import com.melsatro.bo.webconnect.core.util.TimeLength;
import com.melsatro.bo.webconnect.core.webservice.server.security.SecurityAction;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.cxf.jaxws.JaxWsProxyFactoryBean;
import org.apache.cxf.ws.security.wss4j.WSS4JOutInterceptor;
import org.apache.wss4j.common.crypto.Merlin;

public class WebServiceSecurity {

    public static final String SIGNATURE_KEY_IDENTIFIER_DIRECT_REFERENCE = "DirectReference";

    public static final String SIGNATURE_KEY_IDENTIFIER_ISSUER_SERIAL = "IssuerSerial";

    public static final String ENCRYPTION_USER_SERVER = "server";

    /**
     * Map key under which the signature Properties object is stored in the interceptor
     * configuration; signaturePropRefId names this key, so WSS4J reads the crypto settings from
     * the map instead of from a file.
     */
    static final String SIGNATURE_PROPERTIES_REFERENCE = "webserviceClient.security.signatureProperties";

    /**
     * Same role for encryption; a separate key lets signature and encryption use the same keystore
     * with different aliases.
     */
    static final String ENCRYPTION_PROPERTIES_REFERENCE = "webserviceClient.security.encryptionProperties";

    static final String PROPERTY_KEY_PROVIDE_TIMESTAMP = "webserviceClient.security.provideTimestamp";

    static final String PROPERTY_KEY_KEY_STORE = "webserviceClient.security.keyStoreClasspathResource";

    static final String PROPERTY_KEY_KEY_STORE_PASSWORD = "webserviceClient.security.keyStorePassword";

    static final String PROPERTY_KEY_USER_NAME = "webserviceClient.security.userName";

    static final String PROPERTY_KEY_USER_PASSWORD = "webserviceClient.security.userPassword";

    static final String PROPERTY_KEY_CLIENT_CERT_ALIAS = "webserviceClient.security.clientCertAlias";

    static final String PROPERTY_KEY_CLIENT_CERT_PASSWORD = "webserviceClient.security.clientCertPassword";

    static final String PROPERTY_KEY_SIGNATURE_KEY_IDENTIFIER = "webserviceClient.security.signatureKeyIdentifier";

    static final String PROPERTY_KEY_TIMESTAMP_TIME_TO_LIVE = "webserviceClient.security.timestampTimeToLive";

    static final String PROPERTY_KEY_ENCRYPTION_USER = "webserviceClient.security.encryptionUser";

    static final String PROPERTY_KEY_ENCRYPTION_CERT_ALIAS = "webserviceClient.security.encryptionCertAlias";

    public static final PropertyKey<Boolean> PROPERTY_PROVIDE_TIMESTAMP
            = PropertyKey.booleanKey(PROPERTY_KEY_PROVIDE_TIMESTAMP);

    public static final PropertyKey<ClasspathResource> PROPERTY_KEY_STORE
            = new PropertyKey<>(PROPERTY_KEY_KEY_STORE, ClasspathResource.class);

    public static final PropertyKey<String> PROPERTY_KEY_STORE_PASSWORD
            = PropertyKey.stringKey(PROPERTY_KEY_KEY_STORE_PASSWORD);

    public static final PropertyKey<String> PROPERTY_USER_NAME
            = PropertyKey.stringKey(PROPERTY_KEY_USER_NAME);

    public static final PropertyKey<String> PROPERTY_USER_PASSWORD
            = PropertyKey.stringKey(PROPERTY_KEY_USER_PASSWORD);

    public static final PropertyKey<String> PROPERTY_CLIENT_CERT_ALIAS
            = PropertyKey.stringKey(PROPERTY_KEY_CLIENT_CERT_ALIAS);

    public static final PropertyKey<String> PROPERTY_CLIENT_CERT_PASSWORD
            = PropertyKey.stringKey(PROPERTY_KEY_CLIENT_CERT_PASSWORD);

    public static final PropertyKey<String> PROPERTY_SIGNATURE_KEY_IDENTIFIER
            = PropertyKey.stringKey(PROPERTY_KEY_SIGNATURE_KEY_IDENTIFIER);

    public static final PropertyKey<TimeLength> PROPERTY_TIMESTAMP_TIME_TO_LIVE
            = new PropertyKey<>(PROPERTY_KEY_TIMESTAMP_TIME_TO_LIVE, TimeLength.class);

    public static final PropertyKey<String> PROPERTY_ENCRYPTION_USER
            = PropertyKey.stringKey(PROPERTY_KEY_ENCRYPTION_USER);

    public static final PropertyKey<String> PROPERTY_ENCRYPTION_CERT_ALIAS
            = PropertyKey.stringKey(PROPERTY_KEY_ENCRYPTION_CERT_ALIAS);

    /**
     * Set only by provideTimestamp; it also decides whether a timeToLive entry is written.
     */
    boolean provideTimestamp;

    /**
     * Turned on by provideUserNameToken when a user name is given; buildOutAction checks that it
     * is not combined with provideSignature.
     */
    boolean provideUserNameToken;

    boolean provideSignature;

    /**
     * When true, the signature covers the Timestamp element as well as the Body; it is read only
     * when a signature is built.
     */
    boolean provideTimestampSign;

    /**
     * Set only through setEncrypt; provideEncrypt stores the user and alias but leaves this flag
     * as it is.
     */
    boolean isEncrypt;

    String userName;

    String userPassword;

    /**
     * Both createSignatureContext and createEncryptContext call resourcePath() on this, so
     * setKeyStore must have supplied a non-null resource before signing or encryption is built.
     */
    ClasspathResource keyStoreClasspath;

    String keyStorePassword;

    String clientCertAlias;

    String clientCertPassword;

    String signatureKeyIdentifier;

    String encryptionUser;

    String encryptionCertAlias;

    // default to 5 min.
    TimeLength timestampTimeToLive = TimeLength.minutes(5L);

    /**
     * Call this after all options are set. buildOutAction runs first, so the username/signature
     * check happens before any map is built. Example: with timestamp and signature on and
     * encryption off, the map gets the timestamp and signature actions, a timeToLive entry and the
     * signature entries.
     */
    void buildSecurityInterceptor(JaxWsProxyFactoryBean factory) {
        String action = buildOutAction();

        // The list is empty when no flag is set, so a client with no security properties gets no
        // interceptor at all.
        if (!StringUtils.hasText(action)) {
            return;
        }

        Map<String, Object> context = new HashMap<>();
        context.put("action", action);

        if (provideTimestamp) {
            // WSS4J takes the time to live as a string of seconds; the field defaults to five
            // minutes.
            context.put("timeToLive", String.valueOf(this.timestampTimeToLive.toSeconds()));
        }

        // Signature and username token both write the user and passwordCallbackRef entries, so
        // only one branch may run. The else gives signature the shared keys, although
        // buildOutAction already rejects having both.
        if (provideSignature) {
            createSignatureContext(context);
        } else if (provideUserNameToken) {
            context.put("user", this.userName);
            context.put("passwordType", "PasswordText");
            // The plain password is handed to PasswordCallback and sent as PasswordText, so it
            // travels as clear text in the header.
            context.put("passwordCallbackRef", new PasswordCallback(this.userPassword));
        }

        // Runs after the signature branch and adds its own keys, so signature and encryption
        // entries sit side by side in one map.
        if (isEncrypt) {
            createEncryptContext(context);
        }

        WSS4JOutInterceptor interceptor = new WSS4JOutInterceptor(context);
        // Lets the interceptor handle messages that are sent with MTOM attachments.
        interceptor.setAllowMTOM(true);

        factory.getOutInterceptors().add(interceptor);
    }

    void createSignatureContext(Map<String, Object> context) {
        // The certificate alias also serves as the WSS4J user, which selects the private key to
        // sign with; its password comes from the callback.
        context.put("user", this.clientCertAlias);
        context.put("passwordCallbackRef", new PasswordCallback(this.clientCertPassword));

        // When this is null the entry is left out and WSS4J uses its own default; the
        // DirectReference and IssuerSerial constants above are two values that can be set here.
        if (this.signatureKeyIdentifier != null) {
            context.put("signatureKeyIdentifier", this.signatureKeyIdentifier);
        }

        // Merlin loads a JKS keystore from the classpath resource path; the keystore password
        // opens it and the alias names the entry.
        Properties cryptoProperties = new Properties();
        cryptoProperties.setProperty("org.apache.ws.security.crypto.provider", Merlin.class.getName());
        cryptoProperties.setProperty("org.apache.ws.security.crypto.merlin.keystore.type", "jks");
        cryptoProperties.setProperty("org.apache.ws.security.crypto.merlin.keystore.password", this.keyStorePassword);
        cryptoProperties.setProperty("org.apache.ws.security.crypto.merlin.keystore.alias", this.clientCertAlias);
        cryptoProperties.setProperty("org.apache.ws.security.crypto.merlin.file", this.keyStoreClasspath.resourcePath());
        context.put(SIGNATURE_PROPERTIES_REFERENCE, cryptoProperties);

        context.put("signaturePropRefId", SIGNATURE_PROPERTIES_REFERENCE);

        // Each part has the form {Element}{namespace}localName, and parts are separated by
        // semicolons; these two are the SOAP 1.1 Body and the WS-Security utility Timestamp.
        // Without this key WSS4J chooses the signed parts itself.
        if (this.provideTimestampSign) {
            context.put("signatureParts", "{Element}{http://schemas.xmlsoap.org/soap/envelope/}Body;"
                    + "{Element}{http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd}Timestamp");
        }
    }

    void createEncryptContext(Map<String, Object> context) {
        // The encryption user and encryptionCertAlias both come from provideEncrypt, which stores
        // them only when the alias is non-null.
        context.put("encryptionUser", this.encryptionUser);

        // Built the same way as the signature crypto, from the same keystore and password, but
        // with the encryption certificate alias.
        Properties cryptoProperties = new Properties();
        cryptoProperties.setProperty("org.apache.ws.security.crypto.provider", Merlin.class.getName());
        cryptoProperties.setProperty("org.apache.ws.security.crypto.merlin.keystore.type", "jks");
        cryptoProperties.setProperty("org.apache.ws.security.crypto.merlin.keystore.password", this.keyStorePassword);
        cryptoProperties.setProperty("org.apache.ws.security.crypto.merlin.keystore.alias", this.encryptionCertAlias);
        cryptoProperties.setProperty("org.apache.ws.security.crypto.merlin.file", this.keyStoreClasspath.resourcePath());
        context.put(ENCRYPTION_PROPERTIES_REFERENCE, cryptoProperties);

        context.put("encryptionPropRefId", ENCRYPTION_PROPERTIES_REFERENCE);
    }

    /**
     * First checks that username token and signature are not both set. It then appends one action
     * name per enabled flag in the fixed order timestamp, username, signature, encrypt, with a
     * single space only between names. Example: with timestamp and encrypt on, the result is
     * TIMESTAMP's action, a space, then ENCRYPT's action; with nothing on, it is an empty string.
     */
    String buildOutAction() {
        AssertUtils.assertFalse(this.provideUserNameToken && this.provideSignature,
                "it is not supported to provide both userNameToken and signature");

        StringBuilder builder = new StringBuilder();

        if (provideTimestamp) {
            builder.append(SecurityAction.TIMESTAMP.action());
        }

        if (provideUserNameToken) {
            if (builder.length() > 0) {
                builder.append(" ");
            }

            builder.append(SecurityAction.USER_NAME.action());
        }

        if (provideSignature) {
            if (builder.length() > 0) {
                builder.append(" ");
            }

            builder.append(SecurityAction.SIGNATURE.action());
        }

        if (isEncrypt) {
            if (builder.length() > 0) {
                builder.append(" ");
            }

            builder.append(SecurityAction.ENCRYPT.action());
        }

        return builder.toString();
    }

    /**
     * Each injected property is optional. A null value leaves the current field unchanged, so
     * defaults such as the five-minute time to live survive when a property is not configured.
     */
    @Inject
    public WebServiceSecurity provideTimestamp(
            @Property(value = PROPERTY_KEY_PROVIDE_TIMESTAMP, optional = true) Boolean provideTimestamp) {
        if (provideTimestamp != null) {
            this.provideTimestamp = provideTimestamp;
        }

        return this;
    }

    @Inject
    public WebServiceSecurity expireIn(
            @Property(value = PROPERTY_KEY_TIMESTAMP_TIME_TO_LIVE, optional = true) TimeLength timestampTimeToLive) {
        if (timestampTimeToLive != null) {
            this.timestampTimeToLive = timestampTimeToLive;
        }

        return this;
    }

    @Inject
    public WebServiceSecurity provideUserNameToken(
            @Property(value = PROPERTY_KEY_USER_NAME, optional = true) String userName,
            @Property(value = PROPERTY_KEY_USER_PASSWORD, optional = true) String userPassword) {
        // The user name alone turns the token on; the password is copied even when it is null.
        if (userName != null) {
            this.provideUserNameToken = true;
            this.userName = userName;
            this.userPassword = userPassword;
        }

        return this;
    }

    @Inject
    public WebServiceSecurity setKeyStore(
            @Property(value = PROPERTY_KEY_KEY_STORE, optional = true) ClasspathResource keyStoreClasspath,
            @Property(value = PROPERTY_KEY_KEY_STORE_PASSWORD, optional = true) String keyStorePassword) {

        // Unlike the other setters, this one overwrites both fields even when the values are null.
        this.keyStoreClasspath = keyStoreClasspath;
        this.keyStorePassword = keyStorePassword;

        return this;
    }

    @Inject
    public WebServiceSecurity provideSignature(
            @Property(value = PROPERTY_KEY_CLIENT_CERT_ALIAS, optional = true) String clientCertAlias,
            @Property(value = PROPERTY_KEY_CLIENT_CERT_PASSWORD, optional = true) String clientCertPassword,
            @Property(value = PROPERTY_KEY_SIGNATURE_KEY_IDENTIFIER, optional = true) String signatureKeyIdentifier) {
        // A non-null alias turns signing on; the password and key identifier are copied as given,
        // null included.
        if (clientCertAlias != null) {
            this.provideSignature = true;
            this.clientCertAlias = clientCertAlias;
            this.clientCertPassword = clientCertPassword;
            this.signatureKeyIdentifier = signatureKeyIdentifier;
        }

        return this;
    }

    @Inject
    public WebServiceSecurity provideEncrypt(
            @Property(value = PROPERTY_KEY_ENCRYPTION_USER, optional = true) String encryptionUser,
            @Property(value = PROPERTY_KEY_ENCRYPTION_CERT_ALIAS, optional = true) String encryptionCertAlias) {
        // Only the alias decides whether both values are stored.
        if (encryptionCertAlias != null) {
            this.encryptionUser = encryptionUser;
            this.encryptionCertAlias = encryptionCertAlias;
        }

        return this;
    }

    /**
     * This method is not injected, so callers set it directly; a null argument keeps the current
     * value.
     */
    public WebServiceSecurity provideTimestampSign(Boolean provideTimestampSign) {
        if (provideTimestampSign != null) {
            this.provideTimestampSign = provideTimestampSign;
        }

        return this;
    }

    public WebServiceSecurity setEncrypt(Boolean isEncrypt) {
        if (isEncrypt != null) {
            this.isEncrypt = isEncrypt;
        }

        return this;
    }

}
