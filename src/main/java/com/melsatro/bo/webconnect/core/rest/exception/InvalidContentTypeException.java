/*
 * Invalid-request error for a body whose content type is missing or unsupported.
 */
package com.melsatro.bo.webconnect.core.rest.exception;

import com.melsatro.bo.webconnect.core.platform.exception.InvalidRequestException;

public class InvalidContentTypeException extends InvalidRequestException {

    private static final long serialVersionUID = 1012856380554610193L;

    public InvalidContentTypeException(String message) {
        super(message);
    }

}
