/*
 * Invalid-request error for a resource that cannot be found; it carries only a message.
 */
package com.melsatro.bo.webconnect.core.rest.exception;

import com.melsatro.bo.webconnect.core.platform.exception.InvalidRequestException;

public class ResourceNotFoundException extends InvalidRequestException {

    private static final long serialVersionUID = 187051213334220323L;

    public ResourceNotFoundException(String message) {
        super(message);
    }

}
