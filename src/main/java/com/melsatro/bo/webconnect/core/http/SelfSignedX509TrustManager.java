/*
 * Wraps the JVM's default X509 trust manager and widens only the server check: a chain the default
 * manager rejects is still accepted when isSelfSigned holds. Client checks and accepted issuers go
 * straight to the default manager. The Socket and SSLEngine overloads delegate to the two-argument
 * checks, so every path applies the same rule.
 */
package com.melsatro.bo.webconnect.core.http;

import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts what the JVM's default trust store trusts, and on top of that a server that presents a
 * single, currently valid, self-signed certificate. Being an X509ExtendedTrustManager, the JSSE
 * does not add its own host-name check on top (LDAPS would otherwise apply one).
 */
public class SelfSignedX509TrustManager extends X509ExtendedTrustManager {

    private final X509TrustManager defaultTrustManager;

    public SelfSignedX509TrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the JVM's default trust store.
            factory.init((KeyStore) null);
            defaultTrustManager = findX509TrustManager(factory.getTrustManagers());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static X509TrustManager findX509TrustManager(TrustManager[] trustManagers) {
        // Returns the first X509 manager the factory offers, so the factory's array order decides
        // when there are several.
        for (TrustManager trustManager : trustManagers) {
            if (trustManager instanceof X509TrustManager)
                return (X509TrustManager) trustManager;
        }
        throw new IllegalStateException("no default X509TrustManager");
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        try {
            // The default check runs first, so a chain from a trusted authority passes without the
            // self-signed test.
            defaultTrustManager.checkServerTrusted(chain, authType);
        } catch (CertificateException e) {
            // On rejection, the default manager's own exception is rethrown unless the chain
            // qualifies, so the caller sees the original reason.
            if (!isSelfSigned(chain))
                throw e;
        }
    }

    /**
     * A one-certificate chain whose certificate is issued by its own subject, is signed by its own
     * key and is within its validity period.
     */
    private boolean isSelfSigned(X509Certificate[] chain) {
        // Example: a server that sends its certificate plus an intermediate has a chain of length
        // 2 and fails here, even if the first certificate issued itself.
        if (chain == null || chain.length != 1)
            return false;
        X509Certificate certificate = chain[0];
        // An equal subject and issuer only claim self-issue; verify below proves it with the
        // certificate's own public key.
        if (!certificate.getSubjectX500Principal().equals(certificate.getIssuerX500Principal()))
            return false;
        try {
            // An expired or not-yet-valid certificate, or a signature that does not match the key,
            // throws a GeneralSecurityException subtype and so gives false.
            certificate.checkValidity();
            certificate.verify(certificate.getPublicKey());
            return true;
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
        checkServerTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
        checkServerTrusted(chain, authType);
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Client certificates get no self-signed exception; only the default rules apply.
        defaultTrustManager.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
        checkClientTrusted(chain, authType);
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
        checkClientTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Only the default store's issuers are advertised; self-signed servers are accepted
        // without being listed here.
        return defaultTrustManager.getAcceptedIssuers();
    }

}
