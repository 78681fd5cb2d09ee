/*
 * Reads one named query parameter from the request in the request scope and converts the text to
 * the declared target class.
 */
package com.melsatro.bo.webconnect.core.rest.inject;

import com.melsatro.bo.webconnect.core.inject.Provider;
import com.melsatro.bo.webconnect.core.inject.TransientBindingContext;
import com.melsatro.bo.webconnect.core.property.PropertyConverter;
import com.melsatro.bo.webconnect.core.property.PropertyConverterFactory;
import com.melsatro.bo.webconnect.core.rest.RESTServiceConstants;

import javax.servlet.http.HttpServletRequest;

public class QueryParamProvider implements Provider {
    
    private final String parameterName;
    private final Class<?> targetClass;
    
    public QueryParamProvider(String parameterName, Class<?> targetClass) {
        this.parameterName = parameterName;
        this.targetClass = targetClass;
    }

    @Override
    public Object get(TransientBindingContext context) {
        HttpServletRequest request = context.findInstance(
                RESTServiceConstants.HTTP_REQUEST_SCOPE, RESTServiceConstants.KEY_HTTP_REQUEST);
        // Per the servlet API, this returns the first value when the parameter repeats, and null
        // when it is absent.
        String paramValue = request.getParameter(parameterName);
        
        // A new converter is created on each call; the null case for a missing parameter is left
        // to the converter.
        PropertyConverter converter = PropertyConverterFactory.createPropertyConverter();
        return converter.fromProperty(paramValue, targetClass);
    }

}
