/*
 * Immutable holder for the result of an HTTP call: status code, headers, body text and cookies,
 * all set once in the constructor.
 */
package com.melsatro.bo.webconnect.core.http;

import org.apache.http.client.CookieStore;

public class HTTPResponse {

	final HTTPStatusCode statusCode;

	final HTTPHeaders headers;

	final String responseText;

	final Cookies cookies;

	public HTTPResponse(HTTPStatusCode statusCode, HTTPHeaders headers, String responseText, CookieStore cookieStore) {
		this.headers = headers;
		this.statusCode = statusCode;
		this.responseText = responseText;
		// Wraps the given cookie store in a Cookies object so callers read cookies through
		// getCookies.
		this.cookies = new Cookies(cookieStore);
	}

	public String getResponseText() {
		return responseText;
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
