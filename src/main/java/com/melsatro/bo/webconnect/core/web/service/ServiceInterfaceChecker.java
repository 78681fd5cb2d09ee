/*
 * Decides whether a request path is enabled by looking it up in the RESTServiceMap held by the
 * given filter. The path, with repeated slashes collapsed, is routed by prefix to one of three
 * checks: exact match for "/ws", prefix match for "/action", and RESTURIMatcher pattern match
 * otherwise. Each check returns the enabled flag of the first record of the right type that
 * matches, and true when none matches.
 */
package com.melsatro.bo.webconnect.core.web.service;

import com.melsatro.bo.webconnect.core.rest.RESTServiceFrameworkFilter;
import com.melsatro.bo.webconnect.core.web.service.db.ServiceInterfaceData;

public class ServiceInterfaceChecker {
	
	public static boolean isEnabled(String requestPath, RESTServiceFrameworkFilter filter) {
		String path = requestPath;
		
		// Treat multi "/" as one "/"
		path = path.replaceAll("/+", "/");

		boolean enableflag = true;
		// indexOf(...) == 0 is a prefix test, so a path such as "/wsdl" also goes to the
		// web-service check.
		if (path.indexOf("/ws") == 0) {
			enableflag = checkWebServicePath(filter, path);
		} else if (path.indexOf("/action") == 0) {
			enableflag = checkActionPath(filter, path);
		} else {
			enableflag = checkRESTPath(filter, path);
		}
		return enableflag;
	}
	
	private static boolean checkWebServicePath(RESTServiceFrameworkFilter filter, String path) {
		
		for (ServiceInterfaceData service : filter.serviceMap.getWebServiceServices()) {
			if ("WebService".equalsIgnoreCase(service.serviceType)) {
				
				if (path.equals(service.getUrlPattern())) {
					// Any flag other than "Y", ignoring case, disables the service, e.g. "N" or an
					// empty string.
					return service.enabled.equalsIgnoreCase("Y");
				}
			}
		}

		return true;
	}
	
	private static boolean checkActionPath(RESTServiceFrameworkFilter filter, String path) {

		for (ServiceInterfaceData service : filter.serviceMap.getActionServices()) {
			if ("Action".equalsIgnoreCase(service.serviceType)) {
				if (path.indexOf(service.getUrlPattern()) == 0) {
					return service.enabled.equalsIgnoreCase("Y");
				}
			}
		}

		return true;
	}
	
	private static boolean checkRESTPath(RESTServiceFrameworkFilter filter, String path) {

		for (ServiceInterfaceData service : filter.serviceMap.getRESTServices()) {
			if ("REST".equalsIgnoreCase(service.serviceType)) {
				if (isMatchingPath(path, service.getUrlPattern())) {
					return service.enabled.equalsIgnoreCase("Y");
				}
			}
		}

		return true;
	}
    
	private static boolean isMatchingPath(String requestPath, String pattern) {
		return RESTURIMatcher.isMatchedPath(requestPath, pattern);
	}
	
}
