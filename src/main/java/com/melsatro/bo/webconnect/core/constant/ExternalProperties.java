/*
 * Gives the root directory for external property files.
 */
package com.melsatro.bo.webconnect.core.constant;

import java.io.File;

public final class ExternalProperties {

    /**
     * This is read once, when the class is initialized; if ext.props.path is unset, the path
     * begins with the text "null".
     */
    public static final String ROOT_PATH = System.getProperty("ext.props.path") + File.separator;


    private ExternalProperties(){}

}
