package com.melsatro.bo.webconnect.core.ldap.extension;

/**
 * The errors for the ppolicy (password policy extension) control.
 */
public enum PasswordPolicyError {

    /**
     *  Password expired
     */
    PASSWORD_EXPIRED,

    /**
     *  Account locked
     */

    ACCOUNT_LOCKED,

    /**
     *  Password must be changed (after reset)
     */

    MUST_CHANGE_PASSWORD_AFTER_RESET,

    /**
     *  Policy prevents the password from being changed by this user
     *
     */

    PASSWORD_CHANGE_NOT_ALLOWED,

    /**
     *  Policy requires old password in order to change password
     *
     */
    MUST_SUPPLY_OLD_PASSWORD,

    /**
     *  Password fails quality checks
     */
    INSUFFICIENT_PASSWORD_QUALITY,

    /**
     *  Password is too short for policy
     */
    PASSWORD_TOO_SHORT,

    /**
     *  Password has been changed too recently
     */
    PASSWORD_TOO_YOUNG,

    /**
     * New password is in list of old passwords
     */

    PASSWORD_IN_HISTORY,

}
