/*
 * Unchecked exception thrown when a disabled action is asked to run; it carries only a message.
 */
package com.melsatro.bo.webconnect.core.action.config;

public class ActionDisabledException extends RuntimeException {
	
	private static final long serialVersionUID = 782754382303152748L;

	/**
	 * @param message error message
	 */
	public ActionDisabledException(String message) {
		super(message);
	}
}
