package com.melsatro.bo.webconnect.core.platform.security.access;

/**
 * A named permission a service may require from its callers.
 */
public class Permission {
    private final String name;

    public Permission(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
