/*
 * Immutable holder that pairs the matched URI pattern with its handler and the path parameters
 * captured during matching.
 */
package com.melsatro.bo.webconnect.core.rest.path;

import java.util.Map;

/**
 * URI match result
 */
public class URIMatchResult<T> {

    public final URIPattern uriPattern;
    public final T handler;
    public final Map<String, String> pathParams;

    public URIMatchResult(URIPattern uriPattern, T handler, Map<String, String> pathParams) {
        this.uriPattern = uriPattern;
        this.handler = handler;
        this.pathParams = pathParams;
    }
}
