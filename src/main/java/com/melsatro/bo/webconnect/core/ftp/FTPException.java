/*
 * Unchecked failure for FTP calls, carrying either a message or a wrapped cause.
 */
package com.melsatro.bo.webconnect.core.ftp;

public class FTPException extends RuntimeException {

	public FTPException(Throwable cause) {
		super(cause);
	}

	public FTPException(String message) {
		super(message);
	}

}
