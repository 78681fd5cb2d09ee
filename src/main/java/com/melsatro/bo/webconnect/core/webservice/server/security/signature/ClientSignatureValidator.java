/*
 * Decides whether the certificate that signed a request is trusted and, if so, records who made
 * the request. verifyTrustInCerts takes the first certificate and looks it up by issuer DN and
 * serial number. The lookup goes either directly to the injected repository or through a cache:
 * memcached when the memcached.available property is true, otherwise the in-process timed cache.
 * The certificate is accepted only when the stored certificate equals it. On success the injected
 * Authentication is filled with the signature type, subject DN and stored user id, and the
 * principal and type are written to the action log context. Failures inside the lookup and checks
 * leave as a WebServiceSecurityException.
 */
package com.melsatro.bo.webconnect.core.webservice.server.security.signature;

import com.melsatro.bo.webconnect.core.cache.SpymemcachedClientFactory;
import com.melsatro.bo.webconnect.core.inject.Inject;
import com.melsatro.bo.webconnect.core.inject.property.Property;
import com.melsatro.bo.webconnect.core.log.Logger;
import com.melsatro.bo.webconnect.core.platform.exception.UserAuthorizationException;
import com.melsatro.bo.webconnect.core.platform.log.ActionLogContext;
import com.melsatro.bo.webconnect.core.platform.security.Authentication;
import com.melsatro.bo.webconnect.core.platform.security.AuthenticationType;
import com.melsatro.bo.webconnect.core.platform.security.UserId;
import com.melsatro.bo.webconnect.core.util.Convert;
import com.melsatro.bo.webconnect.core.webservice.server.ServiceDescription;
import com.melsatro.bo.webconnect.core.webservice.server.WebServiceConstants;
import com.melsatro.bo.webconnect.core.webservice.server.cache.TimedEvictionCache;
import com.melsatro.bo.webconnect.core.webservice.server.security.WebServiceSecurityException;
import com.melsatro.memcached.client.EHISpyMemcachedClient;
import com.melsatro.memcached.client.Key;
import com.google.common.cache.CacheLoader;

import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import org.apache.wss4j.common.crypto.Crypto;
import org.apache.wss4j.common.ext.WSSecurityException;
import org.apache.wss4j.dom.WSConstants;
import org.apache.wss4j.dom.handler.RequestData;
import org.apache.wss4j.dom.validate.SignatureTrustValidator;

public class ClientSignatureValidator extends SignatureTrustValidator {
    private TrustedCertificateRepository trustedCertificateRepository;
    private Logger logger;
    private Authentication authentication;
    private ActionLogContext actionLogContext;
    private TimedEvictionCache cache;
    private ServiceDescription serviceDescription;
    private boolean isMemcachedAvailable = false;
    /**
     * Expiry in seconds passed to memcached writes. The setter supplies
     * WEB_SERVICE_AUTH_CACHE_EXPIRE when the property is absent.
     */
    private Long expireAfterWriteSeconds;
    private SpymemcachedClientFactory spyMemcachedClientFactory;

    @Override
    protected void verifyTrustInCerts(final X509Certificate[] certificates, final Crypto crypto, final RequestData data, boolean enableRevocation) throws WSSecurityException {
        // Only the first element is examined, as the client's certificate. An empty array fails
        // here with an index exception, outside the try, so it is not wrapped.
        X509Certificate clientCert = certificates[0];
        int version = clientCert.getVersion();
        String algorithm = clientCert.getSigAlgName();
        String subjectDN = clientCert.getSubjectX500Principal().getName();
        String issuerDN = clientCert.getIssuerX500Principal().getName();
        BigInteger serialNumber = clientCert.getSerialNumber();
        Date validFrom = clientCert.getNotBefore();
        Date validTo = clientCert.getNotAfter();
        // The serial number is logged in hex, so 255 appears as ff, while the not-found message
        // below prints it in decimal.
        logger.log(ClientSignatureValidator.class, String.format("client cert, version=%d, algorithm=%s, subjectDN=%s, issuerDN=%s" +
                ", serialNumber=%s, validFrom=%s, validTo=%s", version, algorithm, subjectDN, issuerDN, serialNumber.toString(16),
                Convert.toString(validFrom, "MM/dd/yyyy"), Convert.toString(validTo, "MM/dd/yyyy")));

        try {
            UserCertificate trustedCertificate = null;

            // The cached path is taken only when useAuthCache equals TRUE; any other value reads
            // the repository on every call.
            if (serviceDescription.securityDescription.useAuthCache.valueEquals(Boolean.TRUE)) {
                trustedCertificate = loadTrustedCertificateWithCache(issuerDN, serialNumber);
            } else {
                trustedCertificate = loadTrustedCertificate(issuerDN, serialNumber);
            }

            if (trustedCertificate == null) {
                logger.log(ClientSignatureValidator.class, String.format("can not find trusted certificate, issuerDN=%s" +
                        ", serialNumber=%s", issuerDN, serialNumber));
                throw new UserAuthorizationException("not trusted certificate, subjectDN=" + subjectDN + ", issuerDN=" + issuerDN);
            }

            // A matching issuer and serial is not enough: the presented certificate must equal the
            // stored one, so a different certificate that carries the same issuer and serial is
            // refused.
            if (!clientCert.equals(trustedCertificate.getCertificate())) {
                logger.log(ClientSignatureValidator.class, "did not match our trusted certificate");
                throw new UserAuthorizationException("not trusted certificate, subjectDN=" + subjectDN + ", issuerDN=" + issuerDN);
            }

            logger.log(ClientSignatureValidator.class, "client certificate is trusted");
            // The user id comes from the stored record and is null when the repository keeps none,
            // as the key store repository does.
            putAuthenticationInfo(subjectDN, trustedCertificate.getUserId());
            logAuthentication();
        } catch (Exception e) {
            throw new WebServiceSecurityException(WSConstants.FAILED_CHECK, e.getMessage(), e);
        }
    }

    private UserCertificate loadTrustedCertificateWithCache(String issuerDN, BigInteger serialNumber) throws Exception {

        // When memcached is marked available it replaces the local cache entirely. Memcached
        // errors fall back to the repository, not to the local cache.
        if (isMemcachedAvailable) {
            return loadTrustedCertificateWithMemcached(issuerDN, serialNumber);
        } else {
            return loadTrustedCertificateWithGoogleCache(issuerDN, serialNumber);
        }
    }

    /**
     * For example, issuer CN=Test CA with serial 255 gives CertificateKey_CN=Test CA_255, with the
     * serial in decimal. Both cache paths use this key.
     */
    private String constructCertificateKey(String issuerDN, BigInteger serialNumber) {
        return "CertificateKey_" + issuerDN + "_" + serialNumber.toString();
    }

    private UserCertificate loadTrustedCertificateWithGoogleCache(final String issuerDN, final BigInteger serialNumber) throws ExecutionException {

        String key = constructCertificateKey(issuerDN, serialNumber);

        try {
            // On a miss the callable loads from the repository. A null load surfaces as
            // InvalidCacheLoadException instead of a cached value.
            return cache.get(key, new Callable<UserCertificate>() {
                public UserCertificate call() throws Exception {
                    return loadTrustedCertificate(issuerDN, serialNumber);
                }
            });
        } catch (ExecutionException e) {
            // Repository failures arrive wrapped in ExecutionException and are passed up for
            // verifyTrustInCerts to wrap again.
            throw e;
        } catch (CacheLoader.InvalidCacheLoadException ex) {
            logger.log("Could not find in Google Cache, try to load directly , but failed(" + issuerDN + "_" + serialNumber + "): " + ex.getMessage());

            // Null makes verifyTrustInCerts reject the certificate as untrusted.
            return null;
        }
    }

    private UserCertificate loadTrustedCertificateWithMemcached(String issuerDN, BigInteger serialNumber) throws Exception {
        // Uses the same string key as the local cache, under the WS_AUTH namespace.
        Key key = new Key("WS_AUTH", constructCertificateKey(issuerDN, serialNumber), UserCertificate.class);
        EHISpyMemcachedClient client = spyMemcachedClientFactory.getSingletonClient();

        UserCertificate userCertificate = null;
        boolean memcachedError = false;

        // A read failure does not fail the request: it is logged and the repository is consulted
        // instead.
        try {
            userCertificate = (UserCertificate) client.get(key);
        } catch (Exception e) {
            memcachedError = true;

            logger.log("Error happend when to load certificate in Memecached(" + issuerDN + "_" + serialNumber + "): " + e.getMessage());
        }

        if (null == userCertificate) {
            userCertificate = loadTrustedCertificate(issuerDN, serialNumber);

            // Only found certificates are stored, so unknown ones reach the repository every time.
            // After a read error the write is skipped as well, and a failing write is not caught
            // here.
            if ((null != userCertificate) && (!memcachedError)) {
                // intValue narrows the configured seconds to the int expiry argument; a value
                // above Integer.MAX_VALUE would wrap.
                client.set(key, expireAfterWriteSeconds.intValue(), userCertificate);
            }
        }

        return userCertificate;
    }

    private UserCertificate loadTrustedCertificate(String issuerDN, BigInteger serialNumber) throws Exception {
        return trustedCertificateRepository.findTrustedCertificate(issuerDN, serialNumber);
    }

    /**
     * Reads back the values putAuthenticationInfo just set, so it must run after that call.
     */
    private void logAuthentication() {
        actionLogContext.logContext("principleName", authentication.getPrincipleName());
        actionLogContext.logContext("authenticationType", String.valueOf(authentication.getType()));
    }

    /**
     * Overwrites any type, principal name and user id the injected Authentication already held.
     */
    void putAuthenticationInfo(String subjectDN, UserId userId) {
        authentication.setType(AuthenticationType.SIGNATURE);
        authentication.setPrincipleName(subjectDN);
        authentication.setUserId(userId);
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
    public void setAuthentication(Authentication authentication) {
        this.authentication = authentication;
    }

    @Inject
    public void setActionLogContext(ActionLogContext actionLogContext) {
        this.actionLogContext = actionLogContext;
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
        // A missing optional property leaves memcached off; otherwise the Boolean is unboxed.
        this.isMemcachedAvailable = (isMemcachedAvailable == null) ? false : isMemcachedAvailable;
    }

    @Inject
    public void setExpireAfterWriteSeconds(@Property(value = "soap.auth.cache.expireAfterWriteSeconds", optional = true) Long expireAfterWriteSeconds) {
        // Only the memcached path reads this value; the local cache path ignores it.
        this.expireAfterWriteSeconds = (expireAfterWriteSeconds == null) ? WebServiceConstants.WEB_SERVICE_AUTH_CACHE_EXPIRE : expireAfterWriteSeconds;
    }

    @Inject
    public void setSpyMemcachedClientFactory(SpymemcachedClientFactory spyMemcachedClientFactory) {
        this.spyMemcachedClientFactory = spyMemcachedClientFactory;
    }
}
