package com.melsatro.bo.webconnect.core.rest.path;

import java.util.Map;

/**
 * URI path
 */
public interface Path {

    /**
     * @return true if match
     */
    boolean match(String pathValue, Map<String, String> params);
}
