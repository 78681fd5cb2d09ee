/*
 * Wraps a numeric response status and classifies it by range.
 */
package com.melsatro.bo.webconnect.core.http;

/**
 * The numeric status of a response.
 */
public class HTTPStatusCode {

    private final int statusCode;

    public HTTPStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isSuccess() {
        // The ranges are half-open: 200 to 299 counts as success and 300 to 399 as redirect, while
        // 100 or 404 is neither.
        return statusCode >= 200 && statusCode < 300;
    }

    public boolean isRedirect() {
        return statusCode >= 300 && statusCode < 400;
    }

    @Override
    public String toString() {
        return String.valueOf(statusCode);
    }

}
