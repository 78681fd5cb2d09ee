/*
 * Finds trusted certificates in a key store read from a classpath resource. loadKeyStore runs once
 * after injection and needs both setters to have run first. findTrustedCertificate then scans the
 * loaded store for an entry that matches an issuer DN and serial number.
 */
package com.melsatro.bo.webconnect.core.webservice.server.security.signature;

import com.melsatro.bo.webconnect.core.inject.Inject;
import com.melsatro.bo.webconnect.core.inject.property.Property;
import com.melsatro.bo.webconnect.core.property.PropertyKey;
import com.melsatro.bo.webconnect.core.util.AssertUtils;
import com.melsatro.bo.webconnect.core.util.ClasspathResource;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.annotation.PostConstruct;

public class KeyStoreTrustedCertificateRepository implements TrustedCertificateRepository {
    public static final String KEY_STORE_PASSWORD_PROPERTY_KEY = "webservice.security.keyStorePassword";
    private static final String KEY_STORE_CLASSPATH_PROPERTY_KEY = "webservice.security.keyStoreClasspath";
    public static final PropertyKey<ClasspathResource> KEY_STORE_CLASSPATH_PROPERTY = new PropertyKey<ClasspathResource>(KEY_STORE_CLASSPATH_PROPERTY_KEY, ClasspathResource.class);

    private ClasspathResource keyStoreClasspath;
    private String keyStorePassword;

    /**
     * Null until loadKeyStore has run.
     */
    private KeyStore keyStore;

    @PostConstruct
    public void loadKeyStore() throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
        // Checks the password before any key store parsing, naming the property key in the
        // message.
        AssertUtils.assertHasText(keyStorePassword, "keyStore password is not set, please make sure property key is loaded, propertyKey"
                + KEY_STORE_PASSWORD_PROPERTY_KEY);

        // Uses the platform default key store type, so the resource must be in that format; a
        // wrong format or password makes load throw and stops initialization.
        keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        keyStore.load(new ByteArrayInputStream(keyStoreClasspath.getBytes()), keyStorePassword.toCharArray());
    }

    @Override
    public UserCertificate findTrustedCertificate(String issuerDN, BigInteger serialNumber) throws Exception {
        // Linear scan of all aliases. The first X509 entry that matches both fields wins, other
        // entry types are skipped, and no match returns null.
        Enumeration aliases = keyStore.aliases();
        while (aliases.hasMoreElements()) {
            String alias = (String) aliases.nextElement();
            Certificate certificate = keyStore.getCertificate(alias);
            if (certificate instanceof X509Certificate) {
                X509Certificate x509Certificate = (X509Certificate) certificate;
                // The result carries no user id, so signature authentication through this
                // repository records a null user id.
                if (issuerAndSerialNumberMatches(x509Certificate, issuerDN, serialNumber))
                    return new UserCertificate(null /* no need to have user id */, x509Certificate);
            }
        }
        return null;
    }

    private boolean issuerAndSerialNumberMatches(X509Certificate x509Certificate, String issuerDN, BigInteger serialNumber) {
        String targetIssuer = x509Certificate.getIssuerX500Principal().getName();
        // The issuer check is exact string equality on the RFC 2253 form returned by getName(),
        // the same form ClientSignatureValidator reads from the client certificate.
        return x509Certificate.getSerialNumber().equals(serialNumber) && targetIssuer.equals(issuerDN);
    }

    @Inject
    public void setKeyStoreClasspath(@Property(KEY_STORE_CLASSPATH_PROPERTY_KEY) ClasspathResource keyStoreClasspath) {
        this.keyStoreClasspath = keyStoreClasspath;
    }

    @Inject
    public void setKeyStorePassword(@Property(KEY_STORE_PASSWORD_PROPERTY_KEY) String keyStorePassword) {
        this.keyStorePassword = keyStorePassword;
    }
}
