/*
 * Servlet filter that passes only requests judged secure down the chain and answers every other
 * request itself with 403 and a short XML body. The forwarded protocol header, when present,
 * decides instead of the container's own isSecure.
 */
package com.melsatro.bo.webconnect.core.platform.filter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * filter implementation to enforce https, honouring the x-forwarded-proto header set by a load balancer
 */
public class EnforceSSLFilter implements Filter {
    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        boolean isSecure = isRequestSecure((HttpServletRequest) request);
        // The decision is computed apart from the four-argument overload, which takes it as a
        // plain flag.
        doFilter(request, response, chain, isSecure);
    }

    void doFilter(ServletRequest request, ServletResponse response, FilterChain chain, boolean isSecure) throws IOException, ServletException {
        if (isSecure) {
            chain.doFilter(request, response);
        } else {
            HttpServletResponse httpResponse = (HttpServletResponse) response;
            // Rejected requests never reach the chain; the client gets status 403 with an XML
            // error body.
            httpResponse.setStatus(HttpServletResponse.SC_FORBIDDEN);
            httpResponse.setContentType("text/xml");
            httpResponse.getWriter().write("<invalid-request>https is required</invalid-request>");
        }
    }

    private boolean isRequestSecure(HttpServletRequest request) {
        String forwardedProtocol = request.getHeader("x-forwarded-proto");
        if (forwardedProtocol != null) {
            // A present header always wins: "http" is rejected even if the connection itself is
            // secure, and "HTTPS" fails the case-sensitive match.
            return "https".equals(forwardedProtocol);
        }
        return request.isSecure();
    }

    @Override
    public void destroy() {
    }
}
