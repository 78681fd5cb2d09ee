package com.melsatro.bo.webconnect.core.ssh;

/**
 * Unchecked wrapper, so SFTP callers need not declare JSch's checked exceptions.
 */
public class SSHException extends RuntimeException {

  public SSHException(String message){
    super(message);
  }

  public SSHException(Throwable cause) {
    super(cause);
  }
}
