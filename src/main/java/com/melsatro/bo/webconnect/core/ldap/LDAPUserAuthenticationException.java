/*
 * Signals a rejected user bind, together with the password policy error decoded from the server
 * response when there was one. The cause-based constructor cleans the cause's message. LDAPClient
 * uses the message-only constructor for a missing password, which leaves the error null.
 */
package com.melsatro.bo.webconnect.core.ldap;

import com.melsatro.bo.webconnect.core.ldap.extension.PasswordPolicyError;

public class LDAPUserAuthenticationException extends RuntimeException {
	private static final long serialVersionUID = -7251064607199059152L;
	private PasswordPolicyError passwordPolicyError;

	public LDAPUserAuthenticationException(Throwable cause, PasswordPolicyError error) {
		super(LDAPErrorUtils.cleanErrorMessage(cause.getMessage()), cause);
		this.passwordPolicyError = error;
	}
	
	public LDAPUserAuthenticationException(String message) {
		super(message);
	}

	public PasswordPolicyError getPasswordPolicyError() {
		return passwordPolicyError;
	}
	
}
