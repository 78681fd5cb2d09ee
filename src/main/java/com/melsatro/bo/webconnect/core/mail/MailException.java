/*
 * An unchecked wrapper, so mail failures need no throws clause.
 */
package com.melsatro.bo.webconnect.core.mail;

/**
 * A mail exception.
 */
public class MailException extends RuntimeException {


    public MailException(Throwable cause) {
        super(cause);
    }
}
