/*
 * Invalid-request error for an unsupported method; it carries only the message given to its
 * parent.
 */
package com.melsatro.bo.webconnect.core.rest.exception;

import com.melsatro.bo.webconnect.core.platform.exception.InvalidRequestException;

public class MethodNotSupportedException extends InvalidRequestException {

    private static final long serialVersionUID = 6634572647838824572L;

    public MethodNotSupportedException(String message) {
        super(message);
    }

}
