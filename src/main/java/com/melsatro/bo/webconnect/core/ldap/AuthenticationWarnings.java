/*
 * Holds the password policy warnings gathered after a successful bind. LDAPClient fills the
 * package-private fields directly and callers read them through the getters; hasWarning is true
 * when any one of the three is set.
 */
package com.melsatro.bo.webconnect.core.ldap;

import com.melsatro.bo.webconnect.core.util.TimeLength;

public class AuthenticationWarnings {
    TimeLength timeBeforeExpiration;
    /**
     * Null when the server reported no grace login count.
     */
    Integer remainingGracefulLoginTimes;
    boolean mustChangePasswordAfterReset;

    public boolean hasWarning() {
        return timeBeforeExpiration != null || remainingGracefulLoginTimes != null
                || mustChangePasswordAfterReset;
    }

    public TimeLength getTimeBeforeExpiration() {
        return timeBeforeExpiration;
    }

    public Integer getRemainingGracefulLoginTimes() {
        return remainingGracefulLoginTimes;
    }

    public boolean mustChangePasswordAfterReset() {
        return mustChangePasswordAfterReset;
    }

}
