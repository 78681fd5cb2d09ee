/*
 * Holds the status, headers, raw body bytes and cookies of one downloaded response. The getter
 * returns the stored byte array itself, not a copy.
 */
package com.melsatro.bo.webconnect.core.http;

import org.apache.http.client.CookieStore;

public class HTTPBinaryResponse {

  final HTTPStatusCode statusCode;
  final HTTPHeaders headers;
  final byte[] responseContent;
  final Cookies cookies;

  public HTTPBinaryResponse(HTTPStatusCode statusCode, HTTPHeaders headers, byte[] responseContent,
      CookieStore cookieStore) {
    this.headers = headers;
    this.statusCode = statusCode;
    this.responseContent = responseContent;
    // The cookie store comes from the per-call context, so it holds only cookies set during this
    // exchange.
    this.cookies = new Cookies(cookieStore);
  }

  public byte[] getResponseContent() {
    return responseContent;
  }

  public HTTPStatusCode getStatusCode() {
    return statusCode;
  }

  public HTTPHeaders getHeaders() {
    return headers;
  }

  public Cookies getCookies() {
    return cookies;
  }
}
