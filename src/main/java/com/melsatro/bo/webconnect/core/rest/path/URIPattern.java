package com.melsatro.bo.webconnect.core.rest.path;

/**
 * A mapped URI pattern such as /orders/{orderId}, as normalized by URIMappings.
 */
public final class URIPattern {
    public final String pattern;

    public URIPattern(String pattern) {
        this.pattern = pattern;
    }

    @Override
    public String toString() {
        return pattern;
    }
}
