/*
 * Keeps header lines in insertion order for both directions. createResponseHeaders copies every
 * header of an Apache response, addHeadersToRequest copies each line onto an outgoing request, and
 * log writes one line per header. Duplicates are kept, so repeated names all reach the request,
 * while get sees only the first.
 */
package com.melsatro.bo.webconnect.core.http;

import com.melsatro.bo.webconnect.core.log.Logger;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicHeader;

/**
 * Ordered header lines; a name may occur more than once.
 */
public class HTTPHeaders {

    private final List<Header> headers = new ArrayList<>();

    static HTTPHeaders createResponseHeaders(HttpResponse response) {
        HTTPHeaders headers = new HTTPHeaders();
        for (Header header : response.getAllHeaders()) {
            // The names and values are copied into new BasicHeader objects, so the response's own
            // header objects are not kept.
            headers.add(header.getName(), header.getValue());
        }
        return headers;
    }

    public void add(String name, String value) {
        headers.add(new BasicHeader(name, value));
    }

    /**
     * Returns the value of the first header with that name (case-insensitive), or null.
     */
    public String get(String name) {
        for (Header header : headers) {
            // Example: with "Set-Cookie: a" then "set-cookie: b", get("SET-COOKIE") returns a.
            if (header.getName().equalsIgnoreCase(name))
                return header.getValue();
        }
        return null;
    }

    void addHeadersToRequest(HttpRequestBase request) {
        for (Header header : headers) {
            // addHeader appends and does not replace headers the request already has.
            request.addHeader(header);
        }
    }

    void log(Logger logger) {
        for (Header header : headers) {
            logger.log(HTTPHeaders.class, "[header] " + header.getName() + "=" + header.getValue());
        }
    }

}
