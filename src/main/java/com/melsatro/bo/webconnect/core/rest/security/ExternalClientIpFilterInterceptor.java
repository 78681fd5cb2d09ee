/*
 * Rejects REST calls whose client address is neither private nor loopback, returning a
 * not-authorized result instead of proceeding. The address is taken first from the
 * forwarding-header helper and then from the socket's remote address.
 */
package com.melsatro.bo.webconnect.core.rest.security;

import com.melsatro.bo.webconnect.core.inject.Inject;
import com.melsatro.bo.webconnect.core.inject.property.Property;
import com.melsatro.bo.webconnect.core.log.Logger;
import com.melsatro.bo.webconnect.core.rest.intercept.Interceptor;
import com.melsatro.bo.webconnect.core.rest.intercept.Invocation;
import com.melsatro.bo.webconnect.core.rest.result.Result;
import com.melsatro.bo.webconnect.core.rest.result.Results;
import com.melsatro.bo.webconnect.core.util.XForwardForHeaderUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.servlet.http.HttpServletRequest;

/**
 * Intercept calls if client IP is internet (external)
 */
public class ExternalClientIpFilterInterceptor implements Interceptor {

    private Logger logger;
    private HttpServletRequest httpRequest;
    private String webconnectRestUrl;


    @Override
    public Result intercept(Invocation invocation) throws Exception {
        final String requestURI = getOriginalRequestURI();
        logger.log(ExternalClientIpFilterInterceptor.class, "validate client IP, requestURI="+requestURI);
        // Returns a 403 result rather than throwing, so the invocation is skipped and the response
        // carries the text Not authorized.
        if (discardExternalIncomingCall()) return Results.notAuthorized();
        return invocation.proceed();
    }

    boolean discardExternalIncomingCall() {
        InetAddress inetAddress = XForwardForHeaderUtil.getOriginalClientIp(httpRequest);
        if(inetAddress == null){
            inetAddress = getRemoteAddress();
        }
        // When no address can be determined, the call is treated as external.
        if(inetAddress == null){
            return true;
        }
        // Site-local covers the 10.x, 172.16 to 172.31.x and 192.168.x IPv4 ranges. Any other
        // address that is not loopback, such as a public one, is discarded.
        if (!inetAddress.isSiteLocalAddress() && !inetAddress.isLoopbackAddress()) {
            return true;
        }
        return false;
    }

    private InetAddress getRemoteAddress() {
        final String remoteAddr = httpRequest.getRemoteAddr();
        if(remoteAddr == null || remoteAddr.trim().isEmpty()){
            return null;
        }
        try {
            // An IP literal is parsed directly, and a value that cannot be resolved yields null,
            // so the call is discarded.
            return InetAddress.getByName(remoteAddr.trim());
        } catch (UnknownHostException e) {
            return null;
        }
    }

    private String getOriginalRequestURI() {
        // Used only for the log line in intercept.
        return webconnectRestUrl + httpRequest.getServletPath();
    }


    @Inject
    public void setHTTPRequest(HttpServletRequest httpRequest) {
        this.httpRequest = httpRequest;
    }

    @Inject
    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    @Inject
    public void setWebconnectRestUrl(@Property("webconnect.rest.url") String webconnectRestUrl) {
        this.webconnectRestUrl = webconnectRestUrl;
    }


}
