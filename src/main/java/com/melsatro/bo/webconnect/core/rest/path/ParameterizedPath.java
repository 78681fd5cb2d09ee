/*
 * Path segment that matches any value and records that value in the parameter map under its name.
 */
package com.melsatro.bo.webconnect.core.rest.path;

import java.util.Map;

/**
 * Parameterized path, can match any pathValue
 */
public class ParameterizedPath implements Path {

    final String name;

    public ParameterizedPath(String name) {
        this.name = name;
    }

    @Override
    public boolean match(String pathValue, Map<String, String> params) {
        // Overwrites any earlier value stored under the same name.
        params.put(name, pathValue); //always match
        return true;
    }
}
