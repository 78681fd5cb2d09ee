/*
 * Abstract base for an outgoing HTTP request that holds an optional URL override and a set of
 * headers. createHTTPRequest picks the URL, has the subclass build the concrete request, then adds
 * the stored headers to it. logRequest writes the headers and the subclass's parameters between
 * begin and end markers.
 */
package com.melsatro.bo.webconnect.core.http;

import com.melsatro.bo.webconnect.core.log.Logger;

import java.io.IOException;

import org.apache.http.client.methods.HttpRequestBase;

public abstract class HTTPRequest {
	private String url;

	private final HTTPHeaders headers = new HTTPHeaders();

	/**
	 * Add a header to the request.
	 * 
	 * @param name name of the header
	 * 
	 * @param value value of the header
	 */
	public void addHeader(String name, String value) {
		headers.add(name, value);
	}

	HttpRequestBase createHTTPRequest(String defaultURL) throws IOException {
		String url = getURL(defaultURL);
		HttpRequestBase request = createRequest(url);
		// Headers are applied only after the subclass has built the request, because they need a
		// request object to attach to.
		headers.addHeadersToRequest(request);
		return request;
	}

	abstract HttpRequestBase createRequest(String url) throws IOException;

	String getURL(String defaultURL) {
		// If setURL was never called, or was given null, the caller's default URL is used.
		return url != null ? url : defaultURL;
	}

	public void setURL(String url) {
		this.url = url;
	}

	public String getURL() {
		return url;
	}

	void logRequest(Logger logger) {
		logger.log(HTTPRequest.class, "====== http request begin ======");
		headers.log(logger);
		logRequestParams(logger);
		logger.log(HTTPRequest.class, "====== http request end ======");
	}

	protected abstract void logRequestParams(Logger logger);

}
