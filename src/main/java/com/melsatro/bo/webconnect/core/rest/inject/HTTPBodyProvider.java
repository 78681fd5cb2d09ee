/*
 * Supplies the request body as the value of an injection point. It reads the body from the request
 * scope and returns null for an empty body and the raw text for String targets. Otherwise it
 * parses JSON or XML into the target class, depending on the request's content type.
 */
package com.melsatro.bo.webconnect.core.rest.inject;

import com.melsatro.bo.webconnect.core.inject.Provider;
import com.melsatro.bo.webconnect.core.inject.TransientBindingContext;
import com.melsatro.bo.webconnect.core.platform.exception.InvalidRequestException;
import com.melsatro.bo.webconnect.core.rest.JSONBinder;
import com.melsatro.bo.webconnect.core.rest.RESTRequestWrapper;
import com.melsatro.bo.webconnect.core.rest.RESTServiceConstants;
import com.melsatro.bo.webconnect.core.rest.exception.InvalidContentTypeException;
import com.melsatro.bo.webconnect.core.util.StringUtils;
import com.melsatro.bo.webconnect.core.xml.XMLBinder;

/**
 * Inject body entity
 * 
 *
 */
public class HTTPBodyProvider implements Provider {
    
    private final Class<?> targetClass;
    
    public HTTPBodyProvider(Class<?> targetClass) {
        this.targetClass = targetClass;
    }

    @Override
    public Object get(TransientBindingContext context) {
        // The request stored in the scope must be a RESTRequestWrapper, otherwise this cast throws
        // ClassCastException.
        RESTRequestWrapper request = (RESTRequestWrapper) context.findInstance(RESTServiceConstants.HTTP_REQUEST_SCOPE, 
                RESTServiceConstants.KEY_HTTP_REQUEST);
        
        String body = request.getBody();
        // An empty body gives null for any target type and is checked before the content type, so
        // an empty body never needs a content type.
        if ("".equals(body)) {
            return null;
        }
        else if (String.class.equals(targetClass)) {
            return body;
        }
        
        String contentType = request.getContentType();
        if (!StringUtils.hasText(contentType)) {
            throw new InvalidContentTypeException("request content type is required");
        }
        
        // The check uses contains, so a header such as "application/json; charset=UTF-8" still
        // selects JSON. JSON is tested first, so a header holding both types is parsed as JSON.
        if (contentType.contains("application/json")) {
            return convertJSON(body);
        }
        else if (contentType.contains("text/xml")) {
            return convertXML(body);
        }
        else {
            throw new InvalidContentTypeException("unsupported content type, contentType="+contentType);
        }
    }
    
    private Object convertXML(String body) {
        try {
            XMLBinder binder = XMLBinder.binder(targetClass);
            return binder.fromXML(body);
        }
        catch (Exception e) {
            // Any binder failure, whether building the binder or parsing, becomes an
            // InvalidRequestException that keeps the cause and includes the body in its message.
            throw new InvalidRequestException("invalid body content, body="+body, e);
        } 
    }
    
    private Object convertJSON(String body) {
        try {
            JSONBinder<?> binder = JSONBinder.binder(targetClass);
            return binder.fromJSON(body);
        }
        catch (Exception e) {
            // Wrapped the same way as in convertXML.
            throw new InvalidRequestException("invalid body content, body="+body, e);
        }
    }

}
