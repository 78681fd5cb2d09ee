/*
 * Wraps the application name as a bindable value; construction rejects a name without text, and
 * toString returns it unchanged.
 */
package com.melsatro.bo.webconnect.core.platform;

import com.melsatro.bo.webconnect.core.util.AssertUtils;

/**
 * basic information about the application we are building
 */
public final class AppName {
    public final String value;

    public AppName(String value) {
        AssertUtils.assertHasText(value, "appName can not be empty");
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
