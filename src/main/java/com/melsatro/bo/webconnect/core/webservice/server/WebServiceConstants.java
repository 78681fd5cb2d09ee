/*
 * Shared constants for the web service server: the request scope, action log context keys, and the
 * key prefix and expiry value for cached authentication.
 */
package com.melsatro.bo.webconnect.core.webservice.server;

import com.melsatro.bo.webconnect.core.inject.Scope;

public final class WebServiceConstants {
    public static final Scope WEB_SERVICE_REQUEST_SCOPE = new Scope("WEB_SERVICE_REQUEST_SCOPE");

    public static final String ACTION_LOG_CONTEXT_KEY_PRINCIPLE_NAME = "principleName";

    public static final String ACTION_LOG_CONTEXT_KEY_AUTHENTICATION_TYPE = "authenticationType";

    public static final Long WEB_SERVICE_AUTH_CACHE_EXPIRE = 90L;

    public static final String WEB_SERVICE_AUTH_KEY_PREFIX = "WS_AUTH";

    private WebServiceConstants() {

    }
}
