/*
 * Immutable pair of a URI pattern string and the controller class bound to it.
 */
package com.melsatro.bo.webconnect.core.rest;

/**
 * Stores mapping between uri pattern and controller.
 *
 */
public class URIMapping {
    
    /**
     * Both fields are public and final and are set only by the constructor.
     */
    public final String uriPattern;
    public final Class<? extends Controller> controllerClass;
    
    public URIMapping(String uriPattern, 
            Class<? extends Controller> controllerClass) {
        this.uriPattern = uriPattern;
        this.controllerClass = controllerClass;
    }

}
