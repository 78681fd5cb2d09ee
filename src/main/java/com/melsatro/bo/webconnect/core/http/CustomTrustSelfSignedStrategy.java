package com.melsatro.bo.webconnect.core.http;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.apache.http.conn.ssl.TrustStrategy;

/**
 * Implements custom {@link TrustStrategy} that leaves certificate validation to the default trust manager.
 */
public class CustomTrustSelfSignedStrategy implements TrustStrategy {

  /**
   * Stateless, so one shared instance is enough.
   */
  public static final CustomTrustSelfSignedStrategy INSTANCE = new CustomTrustSelfSignedStrategy();

  /**
   * Returning false does not reject the chain. It tells HttpClient to fall back to the default
   * trust manager.
   */
  @Override
  public boolean isTrusted(final X509Certificate[] x509Certificates, final String authType)
      throws CertificateException {
    return false;
  }

}
