/*
 * Builds a path-parameter provider from an injection point's @PathParam name and raw type. It
 * first validates the declared type so that a bad declaration fails when the provider is created,
 * not on each request.
 */
package com.melsatro.bo.webconnect.core.rest.inject;

import com.melsatro.bo.webconnect.core.inject.InjectorBindingContext;
import com.melsatro.bo.webconnect.core.inject.Provider;
import com.melsatro.bo.webconnect.core.inject.exception.InvalidDeclarationException;
import com.melsatro.bo.webconnect.core.inject.extension.CustomInjectionProviderFactory;
import com.melsatro.bo.webconnect.core.inject.point.InjectionPoint;
import com.melsatro.bo.webconnect.core.rest.PathParam;

public class PathParamInjectionProviderFactory implements CustomInjectionProviderFactory {

    @Override
    public Provider create(InjectionPoint injectionPoint, InjectorBindingContext bindingContext) {
        // Not null-checked: the point must carry @PathParam, otherwise pathParam.name() throws
        // NullPointerException.
        PathParam pathParam = injectionPoint.findAnnotation(PathParam.class);
        
        checkTargetClass(injectionPoint);
        return new PathParamProvider(pathParam.name(), injectionPoint.rawType());
    }
    
    void checkTargetClass(InjectionPoint injectionPoint) {
        Class<?> targetClass = injectionPoint.rawType();
        if (String.class.equals(targetClass)) {
            return; 
        }
        
        // Boxed classes such as Integer or Long pass this check. A primitive such as int.class
        // fails, because it is not a subclass of Number.
        if (Number.class.isAssignableFrom(targetClass)) {
            return;
        }
        
        throw new InvalidDeclarationException("@PathParam only supports String and Number, "
                + "injectionPoint="+injectionPoint);
    }

}
