/*
 * Unchecked wrapper for a failure to load or instantiate the injector configuration class named in
 * the servlet context.
 */
package com.melsatro.bo.webconnect.core.inject.web;

public class InjectorConfigurationInitializationException extends RuntimeException {

    private static final long serialVersionUID = -8411356077400667092L;

    public InjectorConfigurationInitializationException(Throwable cause) {
        super(cause);
    }
}
