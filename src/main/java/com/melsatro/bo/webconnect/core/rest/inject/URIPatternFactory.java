package com.melsatro.bo.webconnect.core.rest.inject;

import com.melsatro.bo.webconnect.core.inject.BeanFactory;
import com.melsatro.bo.webconnect.core.rest.path.URIPattern;

/**
 * Error factory, HTTP_REQUEST_SCOPE should be initialized before the
 * uri pattern is looked up, otherwise this factory fails.
 */
public class URIPatternFactory implements BeanFactory<URIPattern> {

    @Override
    public URIPattern create() {
        // Always throws. The URI pattern must come from an initialized HTTP_REQUEST_SCOPE, never
        // from this factory.
        throw new IllegalStateException("HTTP_REQUEST_SCOPE does not have httpServletRequest, "
                + "please make sure HTTP_REQUEST_SCOPE is initialized");
    }

}
