/*
 * Looks up one named path parameter from the request scope and returns it as a String, or converts
 * it to the declared Number subclass.
 */
package com.melsatro.bo.webconnect.core.rest.inject;

import com.melsatro.bo.webconnect.core.inject.Provider;
import com.melsatro.bo.webconnect.core.inject.TransientBindingContext;
import com.melsatro.bo.webconnect.core.property.NumberConverter;
import com.melsatro.bo.webconnect.core.rest.RESTServiceConstants;

import java.util.Map;

public class PathParamProvider implements Provider {
    
    private static final NumberConverter NUMBER_CONVERTER = new NumberConverter();
    
    private final String name;
    private final Class<?> targetClass;
    
    public PathParamProvider(String name, Class<?> targetClass) {
        this.name = name;
        this.targetClass = targetClass;
    }

    @Override
    public Object get(TransientBindingContext context) {
        // This map must already be stored under KEY_PATH_PARAMS in the request scope.
        Map<String, String> pathParams = context.findInstance(
                RESTServiceConstants.HTTP_REQUEST_SCOPE, RESTServiceConstants.KEY_PATH_PARAMS);
        
        // A name missing from the map gives null, and a String target then receives null.
        String value = pathParams.get(name);
        if (String.class.equals(targetClass)) {
            return value;
        }
        
        
        if (Number.class.isAssignableFrom(targetClass)) {
            @SuppressWarnings("unchecked")
            Class<? extends Number> numberClass = (Class<? extends Number>) targetClass;
            // For example, a value of "42" with target Long is passed to the converter as ("42",
            // Long.class).
            return NUMBER_CONVERTER.convertToNumber(value, numberClass);
        }
        
        // Only reached for a target that is neither String nor a Number subclass, which the
        // factory's check rejects before such a provider is built.
        throw new IllegalStateException("unknown targetClass, targetClass="+targetClass+", value="+value);
    }

}
