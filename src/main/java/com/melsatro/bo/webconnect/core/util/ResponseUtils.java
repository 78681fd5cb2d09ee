/*
 * Writes a plain-text 403 Forbidden reply whose body is "Not authorized", then closes the writer.
 */
package com.melsatro.bo.webconnect.core.util;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletResponse;

/**
 * Utils for response
 */
public final class ResponseUtils {

    public static void notAuthorized(HttpServletResponse response) throws IOException {
        // Status and content type are set before the body is written, because headers can no
        // longer change once the response is committed.
        response.setStatus(HttpServletResponse.SC_FORBIDDEN);
        response.setContentType("text/plain");
        PrintWriter out = response.getWriter();
        out.print("Not authorized");
        IOUtils.close(out);
    }

    private ResponseUtils() {
    }

}
