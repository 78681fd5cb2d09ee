package com.melsatro.bo.webconnect.core.rest.inject;

import com.melsatro.bo.webconnect.core.inject.BeanFactory;

import javax.servlet.http.HttpServletRequest;

/**
 * Error factory, HTTP_REQUEST_SCOPE should be initialized before the
 * request is looked up, otherwise this factory fails.
 */
public class HTTPRequestFactory implements BeanFactory<HttpServletRequest> {

    @Override
    public HttpServletRequest create() {
        // Always throws. The request must come from an initialized HTTP_REQUEST_SCOPE, never from
        // this factory.
        throw new IllegalStateException("HTTP_REQUEST_SCOPE does not have httpServletRequest, "
                + "please make sure HTTP_REQUEST_SCOPE is initialized");
    }

}
