/*
 * Servlet filter in front of RESTServiceFramework. init takes the framework from the injector
 * stored in the servlet context, registers the service admin MBeans and reads the service map
 * attribute. doFilter passes URLs containing a dot straight down the chain and answers 503 for
 * services that ServiceInterfaceChecker reports as disabled. Otherwise it lets the framework serve
 * the request and continues the chain only when no mapping matched.
 */
package com.melsatro.bo.webconnect.core.rest;

import com.melsatro.bo.webconnect.core.inject.Injector;
import com.melsatro.bo.webconnect.core.spring.InjectorLocator;
import com.melsatro.bo.webconnect.core.web.service.RESTServiceMap;
import com.melsatro.bo.webconnect.core.web.service.ServiceInterfaceChecker;
import com.melsatro.bo.webconnect.core.web.service.mbean.ServiceAdminMBeanRegister;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RESTServiceFrameworkFilter implements Filter {
	
	RESTServiceFramework framework;
	private String contextPath;
	public RESTServiceMap serviceMap;

	@Override
	public void init(FilterConfig config) throws ServletException {
		ServletContext context = config.getServletContext();
		Injector injector = InjectorLocator.getInjector(context);
		framework = injector.getInstance(RESTServiceFramework.class);
		ServiceAdminMBeanRegister register = new ServiceAdminMBeanRegister();
		register.regist(context);
		contextPath = config.getServletContext().getContextPath();
		// getAttribute returns null when nothing was stored under this name; this public field is
		// read through the filter instance that doFilter passes to ServiceInterfaceChecker.
		serviceMap = (RESTServiceMap) config.getServletContext().getAttribute("EHI_SERVICE_INTERFACE_MAP");
	}

	@Override
	public void destroy() {
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest httpRequest = (HttpServletRequest) request;
		HttpServletResponse httpResponse = (HttpServletResponse) response;
		
		String requestURL = httpRequest.getServletPath();
		
		// let next one handle request if we can find extension
		if (hasExtension(requestURL)) {
			chain.doFilter(request, response);
			return;
		}
		
		// Strips the context path from the raw URI, so with context path /app the URI
		// /app/orders/5 becomes /orders/5; unlike the servlet path, the raw URI is not decoded.
		String requestPath = httpRequest.getRequestURI().substring(contextPath.length());
		if(!ServiceInterfaceChecker.isEnabled(requestPath, this)){
			// Answers 503 with a short HTML page and returns, so neither the framework nor later
			// filters see the request.
			httpResponse.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
			PrintWriter printWriter = httpResponse.getWriter();
			String html = "<html><head><body><h3>The current service is disabled</h3></body></head></html>";
			printWriter.write(html);
			printWriter.flush();
			return;
		}		
		ServeResult result = framework.serve(httpRequest, httpResponse);
		// Only unmatched URLs continue down the chain; a matched request ends here even when it
		// failed.
		if (!result.handled) {
			chain.doFilter(request, response);
		}
	}
	
	boolean hasExtension(String uri) {
		return uri.indexOf('.') >= 0;
	}

}
