/*
 * Sends a redirect, or a Location header, with the chosen status code.
 */
package com.melsatro.bo.webconnect.core.rest.result;

import javax.servlet.http.HttpServletResponse;

/**
 * Redirect
 */
public class RedirectResult implements Result {

    private final String location;
    private final int statusCode;

    public RedirectResult(String location, int statusCode) {
        this.location = location;
        this.statusCode = statusCode;
    }

    @Override
    public void execute(HttpServletResponse response) throws Exception {
        // A 302 goes through sendRedirect, which sets the status and Location itself; any other
        // code, such as 201, sets the status and Location header directly and writes no body.
        if (statusCode == HttpServletResponse.SC_FOUND) {
            response.sendRedirect(location);
        } else {
            response.setStatus(statusCode);
            response.setHeader("Location", location);
        }
    }

    public String getLocation() {
        return location;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
