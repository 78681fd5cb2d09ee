/*
 * Dispatches REST requests. initialize copies the URI mappings, per-module injectors and service
 * descriptions out of the initializer. serve then wraps each request, matches its servlet path
 * against the mappings and runs the controller proxy built by the matched factory inside a fresh
 * request scope. Exceptions are mapped to HTTP status codes with a plain-text body. A request that
 * no mapping matches is reported as not handled, so the filter chain can go on.
 */
package com.melsatro.bo.webconnect.core.rest;

import com.melsatro.bo.webconnect.core.inject.BindingScope;
import com.melsatro.bo.webconnect.core.inject.CustomInjectionContext;
import com.melsatro.bo.webconnect.core.inject.Inject;
import com.melsatro.bo.webconnect.core.inject.Injector;
import com.melsatro.bo.webconnect.core.log.Logger;
import com.melsatro.bo.webconnect.core.platform.ActionId;
import com.melsatro.bo.webconnect.core.platform.AppName;
import com.melsatro.bo.webconnect.core.platform.exception.InvalidRequestException;
import com.melsatro.bo.webconnect.core.platform.exception.UserAuthorizationException;
import com.melsatro.bo.webconnect.core.rest.exception.InvalidContentTypeException;
import com.melsatro.bo.webconnect.core.rest.exception.MethodNotSupportedException;
import com.melsatro.bo.webconnect.core.rest.exception.ResourceNotFoundException;
import com.melsatro.bo.webconnect.core.rest.intercept.ControllerProxy;
import com.melsatro.bo.webconnect.core.rest.intercept.ControllerProxyFactory;
import com.melsatro.bo.webconnect.core.rest.path.URIMappings;
import com.melsatro.bo.webconnect.core.rest.path.URIMatchResult;
import com.melsatro.bo.webconnect.core.rest.result.Result;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RESTServiceFramework {

	private Logger logger;
	private RESTServiceFrameworkInitializer restServiceFrameworkInitializer;
	/**
	 * Set only by initialize, so serve and the lookup methods depend on initialize having run
	 * first.
	 */
	URIMappings<ControllerProxyFactory> uriMappings;
	Map<ActionId, Injector> moduleInjectors;
	List<RESTServiceDescription> serviceDescriptions;
	private AppName appName;
	
	@PostConstruct
	public void initialize() {
		// The initializer has to fill its fields before they are read on the following lines.
		restServiceFrameworkInitializer.initialize();
		uriMappings = restServiceFrameworkInitializer.uriMappings;
		moduleInjectors = Collections.unmodifiableMap(restServiceFrameworkInitializer.restServiceInjectors);
		serviceDescriptions = Collections.unmodifiableList(restServiceFrameworkInitializer.serviceDescriptions);
		// Dropped once its results are copied, so a second call to initialize would throw
		// NullPointerException.
		restServiceFrameworkInitializer = null;
		
	}
	
	/**
	 * the returned result is marked handled unless no mapping matches the request
	 */
	public ServeResult serve(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		RESTRequestWrapper requestWrapper = new RESTRequestWrapper(request);
		// The servlet path is matched, so the context path is not part of the text compared with
		// the mappings.
		String requestURL = requestWrapper.getServletPath();
		try {
			ControllerProxy proxy = createControllerProxy(requestURL, requestWrapper, response);
			
			// let other filters or servlets handle this url
			if (proxy == null) {
				return new ServeResult(false);
			}
			
			// The proxy returns a Result, which then writes itself to the response, and a failure
			// in either step reaches handleException.
			Result result = proxy.execute();
			result.execute(response);
		} catch (Exception e) {
			// The request still counts as handled after an exception, because an error response
			// has already been written.
			handleException(e, requestWrapper, response);
		}
		
		// already handled
		return new ServeResult(true);
	}
	
	/**
	 * The first instanceof that matches sets the status: ResourceNotFoundException gives 404,
	 * MethodNotSupportedException 405, InvalidContentTypeException 415, InvalidRequestException
	 * 400 and UserAuthorizationException 401, and any other exception gives 500.
	 */
	private void handleException(Exception e, RESTRequestWrapper request, HttpServletResponse response) throws IOException {
		logger.log(RESTServiceFramework.class, "failed to process rest request, appName=" + appName + ", url=" + request.getRequestURL(), e);
		if (e instanceof ResourceNotFoundException) {
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
		} else if (e instanceof MethodNotSupportedException) {
			response.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
		} else if (e instanceof InvalidContentTypeException) {
			response.setStatus(HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE);
		} else if (e instanceof InvalidRequestException) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		} else if (e instanceof UserAuthorizationException) {
			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
		} else {
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
		
		// The exception message is the whole plain-text body, and nosniff tells browsers not to
		// guess another content type; a null message prints as the text null.
		response.setContentType("text/plain;charset=UTF-8");
		response.setHeader("X-Content-Type-Options", "nosniff");
		response.getWriter().print(e.getMessage());
	}
	
	ControllerProxy createControllerProxy(String requestURL, RESTRequestWrapper request, HttpServletResponse response) {
		// A null match means no mapping covers the URL, and serve turns that into an unhandled
		// result.
		URIMatchResult<ControllerProxyFactory> result = uriMappings.match(requestURL);
		if (result == null) {
			return null;
		}
		
		CustomInjectionContext context = new CustomInjectionContext();
		
		// A new scope is built for each request, so these four instances belong only to this
		// request.
		BindingScope scope = new BindingScope(RESTServiceConstants.HTTP_REQUEST_SCOPE);
		scope.putInstance(RESTServiceConstants.KEY_HTTP_REQUEST, request);
		scope.putInstance(RESTServiceConstants.KEY_HTTP_RESPONSE, response);
		scope.putInstance(RESTServiceConstants.KEY_URI_PATTERN, result.uriPattern);
		scope.putInstance(RESTServiceConstants.KEY_PATH_PARAMS, result.pathParams);
		
		context.addCustomScope(scope);
		ControllerProxyFactory factory = result.handler;
		// getMethod applies the _method override, so the factory builds the proxy for the
		// effective verb.
		return factory.create(request.getMethod(), context);
	}

	public Iterable<RESTServiceDescription> serviceDescriptions() {
		return serviceDescriptions;
	}
	
	public Injector findModuleInjector(ActionId moduleId) {
		// Returns null for an unknown module id.
		return moduleInjectors.get(moduleId);
	}
	
	@Inject
	public void setRESTServiceFrameworkInitializer(RESTServiceFrameworkInitializer restServiceFrameworkInitializer) {
		this.restServiceFrameworkInitializer = restServiceFrameworkInitializer;
	}
	
	@Inject
	public void setLogger(Logger logger) {
		this.logger = logger;
	}
	
	@Inject
	public void setAppName(AppName appName) {
		this.appName = appName;
	}
	
}
