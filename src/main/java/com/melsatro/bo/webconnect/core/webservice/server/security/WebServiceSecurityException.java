/*
 * Unchecked exception carrying a QName fault code, which WSSecurityInInterceptor turns into a SOAP
 * fault code or subcode depending on SOAP version.
 */
package com.melsatro.bo.webconnect.core.webservice.server.security;

import javax.xml.namespace.QName;

public class WebServiceSecurityException extends RuntimeException {
  private static final long serialVersionUID = 7418327592648460787L;

  private final QName faultCode;

  public WebServiceSecurityException(QName faultCode, String msg, Throwable cause) {
    super(msg, cause);
    this.faultCode = faultCode;
  }

  public QName getFaultCode() {
    return faultCode;
  }
}
