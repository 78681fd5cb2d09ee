package com.melsatro.bo.webconnect.core.ldap.extension;

import javax.naming.ldap.Control;

/**
 * The password policy request control: asks the server to send a password policy response
 * control. Not critical and without a value.
 */
public class PasswordPolicyControl implements Control {

    private static final long serialVersionUID = 2713593125317489502L;

    static final String OID = "1.3.6.1.4.1.42.2.27.8.5.1";

    public String getID() {
        return OID;
    }

    public boolean isCritical() {
        return false;
    }

    public byte[] getEncodedValue() {
        return null;
    }
}
