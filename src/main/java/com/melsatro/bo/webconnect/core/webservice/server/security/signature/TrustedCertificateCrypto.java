/*
 * Supplies trusted certificates to WSS4J through its Crypto interface. getX509Certificates looks a
 * certificate up by issuer DN and serial number, either directly in the injected repository or
 * through memcached or the in-process timed cache. The choice follows the service's useAuthCache
 * flag and the memcached.available property. It returns a one-element array, or null when the
 * certificate is unknown. Only ISSUER_SERIAL lookups are answered; other lookup types and each
 * other Crypto operation overridden here throw IllegalStateException. The lookup and cache steps
 * follow those in ClientSignatureValidator, including the key format.
 */
package com.melsatro.bo.webconnect.core.webservice.server.security.signature;

import com.melsatro.bo.webconnect.core.cache.SpymemcachedClientFactory;
import com.melsatro.bo.webconnect.core.inject.Inject;
import com.melsatro.bo.webconnect.core.inject.property.Property;
import com.melsatro.bo.webconnect.core.log.Logger;
import com.melsatro.bo.webconnect.core.webservice.server.ServiceDescription;
import com.melsatro.bo.webconnect.core.webservice.server.WebServiceConstants;
import com.melsatro.bo.webconnect.core.webservice.server.cache.TimedEvictionCache;
import com.melsatro.memcached.client.EHISpyMemcachedClient;
import com.melsatro.memcached.client.Key;
import com.google.common.cache.CacheLoader;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.regex.Pattern;

import javax.security.auth.callback.CallbackHandler;

import org.apache.wss4j.common.crypto.CryptoBase;
import org.apache.wss4j.common.crypto.CryptoType;
import org.apache.wss4j.common.ext.WSSecurityException;

public class TrustedCertificateCrypto extends CryptoBase {
    private TrustedCertificateRepository trustedCertificateRepository;
    private Logger logger;
    private TimedEvictionCache cache;
    private ServiceDescription serviceDescription;
    private boolean isMemcachedAvailable = false;
    private Long expireAfterWriteSeconds;
    private SpymemcachedClientFactory spyMemcachedClientFactory;

    @Override
    public X509Certificate[] getX509Certificates(CryptoType cryptoType) throws WSSecurityException {
        // A null request yields null without an exception.
        if (cryptoType == null)
            return null;

        CryptoType.TYPE type = cryptoType.getType();
        // Any other type, such as a lookup by alias or subject DN, goes to the else branch and
        // throws outside the try, so it is not wrapped.
        if (CryptoType.TYPE.ISSUER_SERIAL.equals(type)) {
            try {

                String issuerDN = cryptoType.getIssuer();
                BigInteger serialNumber = cryptoType.getSerial();

                UserCertificate trustedCertificate = null;

                // The cached path is used only when useAuthCache equals TRUE; otherwise every call
                // reads the repository.
                if (serviceDescription.securityDescription.useAuthCache.valueEquals(Boolean.TRUE)) {
                    trustedCertificate = loadTrustedCertificateWithCache(issuerDN, serialNumber);
                } else {
                    trustedCertificate = loadTrustedCertificate(issuerDN, serialNumber);
                }
                if (trustedCertificate == null) {
                    logger.log(TrustedCertificateCrypto.class, String.format("can not find trusted certificate, issuerDN=%s" +
                            ", serialNumber=%s", issuerDN, serialNumber));
                    // Unlike ClientSignatureValidator, a miss returns null instead of throwing,
                    // leaving the caller to handle an absent certificate.
                    return null;
                }

                // Returns the stored certificate, not one taken from the request.
                return new X509Certificate[]{trustedCertificate.getCertificate()};
            } catch (Exception e) {
                // Repository, cache and memcached failures become SECURITY_ERROR with the cause
                // attached.
                throw new WSSecurityException(WSSecurityException.ErrorCode.SECURITY_ERROR, e);
            }
        } else {
            throw new IllegalStateException("not supported crypto type, type=" + type);
        }
    }

    private UserCertificate loadTrustedCertificateWithCache(String issuerDN, BigInteger serialNumber) throws Exception {
        // When marked available, memcached replaces the local cache entirely.
        if (isMemcachedAvailable) {
            return loadTrustedCertificateWithMemcached(issuerDN, serialNumber);
        } else {
            return loadTrustedCertificateWithGoogleCache(issuerDN, serialNumber);
        }
    }

    private String constructCertificateKey(String issuerDN, BigInteger serialNumber) {
        // For example, CertificateKey_CN=Test CA_255, with the serial in decimal. This is the same
        // string ClientSignatureValidator builds, so in memcached both classes read and write the
        // same entries.
        return "CertificateKey_" + issuerDN + "_" + serialNumber.toString();
    }

    private UserCertificate loadTrustedCertificateWithGoogleCache(final String issuerDN, final BigInteger serialNumber) throws ExecutionException {

        String key = constructCertificateKey(issuerDN, serialNumber);

        try {
            // A null load from the repository surfaces as InvalidCacheLoadException, which is
            // handled below.
            return cache.get(key, new Callable<UserCertificate>() {
                public UserCertificate call() throws Exception {
                    return loadTrustedCertificate(issuerDN, serialNumber);
                }
            });
        } catch (ExecutionException e) {
            throw e;
        } catch (CacheLoader.InvalidCacheLoadException ex) {
            logger.log("Could not find in Google Cache, try to load directly , but failed(" + issuerDN + "_" + serialNumber + "): " + ex.getMessage());

            // Null leads getX509Certificates to log the miss and return null.
            return null;
        }
    }

    private UserCertificate loadTrustedCertificateWithMemcached(String issuerDN, BigInteger serialNumber) throws Exception {
        Key key = new Key("WS_AUTH", constructCertificateKey(issuerDN, serialNumber), UserCertificate.class);
        EHISpyMemcachedClient client = spyMemcachedClientFactory.getSingletonClient();

        UserCertificate userCertificate = null;
        boolean memcachedError = false;

        // A read error falls through to the repository, and memcachedError then blocks the write
        // below.
        try {
            userCertificate = (UserCertificate) client.get(key);
        } catch (Exception e) {
            memcachedError = true;

            logger.log("Error happend when to load certificate in Memecached(" + issuerDN + "_" + serialNumber + "): " + e.getMessage());
        }

        if (null == userCertificate) {
            userCertificate = loadTrustedCertificate(issuerDN, serialNumber);

            // Unknown certificates are never stored, so each lookup for them reaches the
            // repository. A failing write is not caught and becomes SECURITY_ERROR.
            if ((null != userCertificate) && (!memcachedError)) {
                // The configured seconds are narrowed to int for the expiry argument.
                client.set(key, expireAfterWriteSeconds.intValue(), userCertificate);
            }
        }

        return userCertificate;
    }

    private UserCertificate loadTrustedCertificate(String issuerDN, BigInteger serialNumber) throws Exception {
        return trustedCertificateRepository.findTrustedCertificate(issuerDN, serialNumber);
    }

    /**
     * Identifiers, private keys and trust checks are not served by this class; each of these
     * overrides throws IllegalStateException on any call.
     */
    @Override
    public String getX509Identifier(X509Certificate cert) throws WSSecurityException {
        throw createUnexpectedFlowException();
    }

    @Override
    public PrivateKey getPrivateKey(X509Certificate certificate, CallbackHandler callbackHandler) throws WSSecurityException {
        throw createUnexpectedFlowException();
    }

    @Override
    public PrivateKey getPrivateKey(String identifier, String password) throws WSSecurityException {
        throw createUnexpectedFlowException();
    }

    @Override
    public void verifyTrust(X509Certificate[] certs, boolean enableRevocation, Collection<Pattern> subjectCertConstraints) throws WSSecurityException {
        throw createUnexpectedFlowException();
    }

    @Override
    public void verifyTrust(PublicKey publicKey) throws WSSecurityException {
        throw createUnexpectedFlowException();
    }

    /**
     * IllegalStateException is unchecked, so the overrides can throw it even though they declare
     * only WSSecurityException.
     */
    private IllegalStateException createUnexpectedFlowException() {
        return new IllegalStateException("unexpected flow");
    }

    @Inject
    public void setTrustedCertificateRepository(TrustedCertificateRepository trustedCertificateRepository) {
        this.trustedCertificateRepository = trustedCertificateRepository;
    }

    @Inject
    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    @Inject
    public void setCache(TimedEvictionCache cache) {
        this.cache = cache;
    }

    @Inject
    public void setServiceDescription(ServiceDescription serviceDescription) {
        this.serviceDescription = serviceDescription;
    }

    @Inject
    public void setIsMemecachedAvailable(@Property(value = "memcached.available", optional = true) Boolean isMemcachedAvailable) {
        // A missing optional property leaves memcached off.
        this.isMemcachedAvailable = (isMemcachedAvailable == null) ? false : isMemcachedAvailable;
    }

    @Inject
    public void setExpireAfterWriteSeconds(@Property(value = "soap.auth.cache.expireAfterWriteSeconds", optional = true) Long expireAfterWriteSeconds) {
        // Falls back to WebServiceConstants.WEB_SERVICE_AUTH_CACHE_EXPIRE when the property is
        // absent; only memcached writes read this value.
        this.expireAfterWriteSeconds = (expireAfterWriteSeconds == null) ? WebServiceConstants.WEB_SERVICE_AUTH_CACHE_EXPIRE : expireAfterWriteSeconds;
    }

    @Inject
    public void setSpyMemcachedClientFactory(SpymemcachedClientFactory spyMemcachedClientFactory) {
        this.spyMemcachedClientFactory = spyMemcachedClientFactory;
    }
}
