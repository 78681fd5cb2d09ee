/*
 * Pairs an X.509 certificate with the user id it belongs to, as returned by the
 * trusted-certificate lookup by issuer and serial number.
 */
package com.melsatro.bo.webconnect.core.webservice.server.security.signature;

import com.melsatro.bo.webconnect.core.platform.security.UserId;
import com.melsatro.bo.webconnect.core.util.AssertUtils;

import java.io.Serializable;
import java.security.cert.X509Certificate;

public class UserCertificate implements Serializable {

    private static final long serialVersionUID = -2560200278145936460L;

    private final UserId userId;
    private final X509Certificate certificate;

    public UserCertificate(UserId userId, X509Certificate certificate) {
        // Only the certificate is checked, so getCertificate never returns null while userId may
        // be null.
        AssertUtils.assertNotNull(certificate, "certificate can not be null");
        this.userId = userId;
        this.certificate = certificate;
    }

    public UserId getUserId() {
        return userId;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

}
