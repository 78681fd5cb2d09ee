/*
 * Wraps a servlet request so that request parameters can override parts of it: _method replaces
 * the HTTP method, _accept the Accept header, _contentType the content type and _body the body.
 * Each override applies only when its parameter has text; otherwise the underlying request value
 * is used. The body is resolved on first use and cached.
 */
package com.melsatro.bo.webconnect.core.rest;

import com.melsatro.bo.webconnect.core.util.IOUtils;
import com.melsatro.bo.webconnect.core.util.RuntimeIOException;
import com.melsatro.bo.webconnect.core.util.StringUtils;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class RESTRequestWrapper extends HttpServletRequestWrapper {
	
	static final String METHOD_PARAM = "_method";
	static final String PARAM_ACCEPT = "_accept";
	static final String HEADER_ACCEPT = "Accept";
	static final String PARAM_BODY = "_body";
	static final String PARAM_CONTENT_TYPE = "_contentType";
	
	private String body;

	public RESTRequestWrapper(HttpServletRequest request) {
		super(request);
	}

	@Override
	public String getMethod() {
		// A form POST that carries _method=DELETE is reported as DELETE, and that is the verb
		// RESTServiceFramework dispatches on.
		String method = getParameter(METHOD_PARAM);
		if (StringUtils.hasText(method)) {
			return method;
		}
		
		return super.getMethod();
	}
	
	public String getAccept() {
		String accept = getParameter(PARAM_ACCEPT);
		if (StringUtils.hasText(accept)) {
			return accept;
		}
		
		return getHeader(HEADER_ACCEPT);
	}
	
	/**
	 * The first call fixes the body. A _body parameter with text wins; otherwise the input stream
	 * is read fully. Either way the value stays in the body field for later calls.
	 */
	public String getBody() {
		if (body == null) {
			body = getParameter(PARAM_BODY);
			if (StringUtils.hasText(body)) {
				return body;
			}

			try {
				// A servlet input stream can be consumed only once, so the text is kept in the
				// field.
				body = IOUtils.text(getInputStream());
			} catch (IOException e) {
				throw new RuntimeIOException(e);
			}
		}
		
		return body;
	}
	
	@Override
	public String getContentType() {
		String contentType = getParameter(PARAM_CONTENT_TYPE);
		if (StringUtils.hasText(contentType)) {
			return contentType;
		}
		
		return super.getContentType();
	}

}
