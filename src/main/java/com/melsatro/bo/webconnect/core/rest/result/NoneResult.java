/*
 * Result whose execute does nothing, leaving status, headers and body as the response already has
 * them.
 */
package com.melsatro.bo.webconnect.core.rest.result;

import javax.servlet.http.HttpServletResponse;

/**
 * Empty result
 */
public class NoneResult implements Result {

    public NoneResult() {
    }

    @Override
    public void execute(HttpServletResponse response) throws Exception {
        //nothing to do
    }

    @Override
    public String toString() {
        return "NoneResult";
    }
}
