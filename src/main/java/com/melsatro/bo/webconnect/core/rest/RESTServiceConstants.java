/*
 * Shared keys and names for the per-request injection scope. RESTServiceFramework fills a scope
 * named by HTTP_REQUEST_SCOPE with the request, the response, the matched URIPattern and the path
 * parameters under these keys.
 */
package com.melsatro.bo.webconnect.core.rest;

import com.melsatro.bo.webconnect.core.inject.Key;
import com.melsatro.bo.webconnect.core.inject.Scope;
import com.melsatro.bo.webconnect.core.rest.path.URIPattern;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class RESTServiceConstants {

	private RESTServiceConstants() {
	}
	
	public static final Scope HTTP_REQUEST_SCOPE = new Scope("HTTP_REQUEST_SCOPE");
	
	/**
	 * The path parameters from the URI match are stored under this key as a String-to-String map.
	 */
	public static final Key<Map<String, String>> KEY_PATH_PARAMS = Key.map(String.class, String.class, "pathParams");

	public static final Key<HttpServletRequest> KEY_HTTP_REQUEST = Key.bean(HttpServletRequest.class);

	public static final Key<HttpServletResponse> KEY_HTTP_RESPONSE = Key.bean(HttpServletResponse.class);
	
	public static final Key<URIPattern> KEY_URI_PATTERN = Key.bean(URIPattern.class);
	
	public static final String ACTION_LOG_CONTEXT_KEY_REQUEST_URI = "requestURI";
	
}
