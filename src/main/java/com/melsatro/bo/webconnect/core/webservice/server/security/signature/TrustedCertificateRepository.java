package com.melsatro.bo.webconnect.core.webservice.server.security.signature;

import java.math.BigInteger;

/**
 * Looks up a trusted certificate by subject name and serial number.
 */
public interface TrustedCertificateRepository {

    UserCertificate findTrustedCertificate(String certSubjectName, BigInteger certSerial) throws Exception;

}
