/*
 * Unchecked LDAP failure that may carry the response controls returned with the error; findControl
 * picks one of them by type. Each constructor passes its message through
 * LDAPErrorUtils.cleanErrorMessage, and the cause-based one uses the cause's message.
 */
package com.melsatro.bo.webconnect.core.ldap;

import javax.naming.ldap.Control;

public class LDAPException extends RuntimeException {
	private static final long serialVersionUID = -4062577218573807700L;

	private final Control[] responseControls;
	
	public LDAPException(String message) {
		super(LDAPErrorUtils.cleanErrorMessage(message));
		responseControls = null;
	}
	
	public LDAPException(String message, Throwable cause) {
		super(LDAPErrorUtils.cleanErrorMessage(message), cause);
		responseControls = null;
	}
	
	/**
	 * The cause must not be null because its message is read; responseControls may be null.
	 */
	public LDAPException(Throwable cause, Control[] responseControls) {
		super(LDAPErrorUtils.cleanErrorMessage(cause.getMessage()), cause);
		this.responseControls = responseControls;
	}

	public Control[] getResponseControls() {
		return responseControls;
	}
	
	@SuppressWarnings("unchecked")
	public <T extends Control> T findControl(Class<? extends T> controlClass) {
		if (responseControls == null)
			return null;
		
		for (Control responseControl : responseControls) {
			if (controlClass.isAssignableFrom(responseControl.getClass()))
				return (T) responseControl;
		}
		return null;
	}
	
}
