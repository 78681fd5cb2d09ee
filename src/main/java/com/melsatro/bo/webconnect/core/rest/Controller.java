/*
 * Base class for REST resource handlers. By default get, post, put and delete throw
 * MethodNotSupportedException until a subclass overrides them, while head returns an empty result.
 * The protected helpers wrap Results factories, and bean takes its format hint from the Accept
 * value of the injected request wrapper.
 */
package com.melsatro.bo.webconnect.core.rest;

import com.melsatro.bo.webconnect.core.inject.Inject;
import com.melsatro.bo.webconnect.core.rest.exception.MethodNotSupportedException;
import com.melsatro.bo.webconnect.core.rest.result.Result;
import com.melsatro.bo.webconnect.core.rest.result.Results;

import javax.servlet.http.HttpServletRequest;

public class Controller {
	
	/**
	 * Stays null if the setter was never injected, and getAccept then returns null.
	 */
	private RESTRequestWrapper requestWrapper;
	
	public Result get() throws Exception {
		throw new MethodNotSupportedException(createMethodNotSupportErrorMessage("GET"));
	}

	public Result post() throws Exception {
		throw new MethodNotSupportedException(createMethodNotSupportErrorMessage("POST"));
	}

	public Result put() throws Exception {
		throw new MethodNotSupportedException(createMethodNotSupportErrorMessage("PUT"));
	}

	public Result delete() throws Exception {
		throw new MethodNotSupportedException(createMethodNotSupportErrorMessage("DELETE"));
	}

	private String createMethodNotSupportErrorMessage(String method) {
		return "http method is not supported, method=" + method;
	}
	
	/**
	 * Unlike the other verbs, HEAD succeeds by default and returns an empty result.
	 */
	public Result head() throws Exception {
		return Results.none();
	}

	protected Result html(String html) {
		return Results.html(html);
	}
	
	protected Result xml(String xml) {
		return Results.xml(xml);
	}
	
	/**
	 * Results.bean receives the _accept parameter if it has text, otherwise the Accept header, or
	 * null when no wrapper was injected.
	 */
	protected <T> Result bean(T bean) {
		return Results.bean(bean, getAccept());
	}
	
	private String getAccept() {
		if (requestWrapper == null) {
			return null;
		}
		
		return requestWrapper.getAccept();
	}

	protected Result none() {
		return Results.none();
	}
	
	protected Result redirect(String location) {
		return Results.redirect(location);
	}

	protected Result created(String location) {
		return Results.created(location);
	}

	/**
	 * The injected request must be a RESTRequestWrapper, such as the one RESTServiceFramework
	 * places in the request scope; any other request type fails here with ClassCastException.
	 */
	@Inject
	public void setRESTRequestWrapper(HttpServletRequest httpRequest) {
		this.requestWrapper = (RESTRequestWrapper) httpRequest;
	}

	
}
