package com.melsatro.bo.webconnect.core.rest.inject;

import com.melsatro.bo.webconnect.core.inject.BeanFactory;

import javax.servlet.http.HttpServletResponse;

/**
 * Error factory, HTTP_REQUEST_SCOPE should be initialized before the
 * response is looked up, otherwise this factory fails.
 */
public class HTTPResponseFactory implements BeanFactory<HttpServletResponse> {

    @Override
    public HttpServletResponse create() {
        // Always throws. The response must come from an initialized HTTP_REQUEST_SCOPE, never from
        // this factory.
        throw new IllegalStateException("HTTP_REQUEST_SCOPE does not have httpServletResponse, "
                + "please make sure HTTP_REQUEST_SCOPE is initialized");
    }

}
