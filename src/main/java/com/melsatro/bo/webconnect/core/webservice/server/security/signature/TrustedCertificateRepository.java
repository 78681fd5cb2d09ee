package com.melsatro.bo.webconnect.core.webservice.server.security.signature;

import java.math.BigInteger;

/**
 * Looks up a trusted certificate by issuer DN and serial number.
 */
public interface TrustedCertificateRepository {

    UserCertificate findTrustedCertificate(String issuerDN, BigInteger serialNumber) throws Exception;

}
