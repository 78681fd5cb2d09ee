package com.melsatro.bo.webconnect.core.platform;

import com.melsatro.bo.webconnect.core.property.PropertyKey;

/**
 * definitions for constants
 */
public final class Constants {

    private Constants() {
    }

    /**
     * used in logging context to help find the exception class
     */
    public static final String ACTION_LOG_CONTEXT_KEY_EXCEPTION_CLASS = "exceptionClass";

    /**
     * the path prefix if action is to dump log into a file
     */
    public static final String PROPERTY_FILE_LOG_PATH_PREFIX = "action.fileLog.pathPrefix";

    public static final String PROPERTY_APP_URL_PREFIX = "action.appURL.prefix";

    /**
     * used when set the value into PropertyContext
     */
    public static final PropertyKey<String> CONTEXT_EXECUTION_ID = PropertyKey.stringKey("action.context.executionId");

    public static final String MBEAN_DOMAIN = "webconnect";
    public static final String MBEAN_VERSION = "3.0";
}
