/*
 * Path segment that matches only a value exactly equal to its fixed text, case-sensitive; it never
 * writes parameters.
 */
package com.melsatro.bo.webconnect.core.rest.path;

import java.util.Map;

/**
 * Static path
 */
public class StaticPath implements Path {

    final String path;

    public StaticPath(String path) {
        this.path = path;
    }

    @Override
    public boolean match(String pathValue, Map<String, String> params) {
        return path.equals(pathValue);
    }
}
