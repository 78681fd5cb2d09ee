package com.melsatro.bo.webconnect.core.ldap.extension;

import com.melsatro.bo.webconnect.core.ldap.LDAPException;

import java.io.IOException;

import javax.naming.ldap.Control;

/**
 * A password policy response control.
 */
public class PasswordPolicyResponseControl implements Control {


    /**
     * The control is decoded eagerly in the constructor, so a malformed value fails construction
     * instead of failing later in a getter.
     */
    private static final long serialVersionUID = -2353445103643228811L;

    final byte[] encodedValue;

    /**
     * These three stay null when the response leaves the matching element out; null means "not
     * sent", not zero.
     */
    Integer remainingGracefulLoginTimes;
    Integer timeBeforeExpiration;
    PasswordPolicyError error;

    /**
     * A top-level constructor.
     *
     * @param value The control value
     */
    public PasswordPolicyResponseControl(byte[] value) {
        // Must be assigned before the decoder runs, because the decoder reads encodedValue from
        // this control.
        encodedValue = value;
        PasswordPolicyResponseDecoder decoder = new PasswordPolicyResponseDecoder(this);
        try {
            decoder.decode();
        } catch (IOException exception) {
            // A malformed BER value surfaces as an unchecked LDAPException carrying the
            // IOException as its cause.
            throw new LDAPException("Failed to parse control value", exception);
        }
    }

    public String getID() {
        return PasswordPolicyControl.OID;
    }

    public boolean isCritical() {
        return false;
    }

    public byte[] getEncodedValue() {
        return encodedValue;
    }

    /**
     * Returns any error.
     *
     * @return The error
     */
    public PasswordPolicyError getError() {
        return error;
    }

    /**
     * Get remaining graceful logins (if applicable).
     *
     * @return The number of remaining graceful logins
     */
    public Integer getRemainingGracefulLoginTimes() {
        return remainingGracefulLoginTimes;
    }

    /**
     * Returns time before expiration (if applicable).
     *
     * @return The time before expiration
     */
    public Integer getTimeBeforeExpiration() {
        return timeBeforeExpiration;
    }

    /**
     * Returns whether the control has any warning.
     *
     * @return True if any warning
     */
    public boolean hasWarning() {
        // Only the warning choice counts here; an error alone still returns false.
        return remainingGracefulLoginTimes != null || timeBeforeExpiration != null;
    }
}
