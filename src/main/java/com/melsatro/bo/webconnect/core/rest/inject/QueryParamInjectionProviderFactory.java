/*
 * Builds a query-parameter provider from an injection point's @QueryParam name and raw type.
 * Primitive types are rejected at creation, and the error message points to the matching boxed
 * type.
 */
package com.melsatro.bo.webconnect.core.rest.inject;

import com.melsatro.bo.webconnect.core.inject.InjectorBindingContext;
import com.melsatro.bo.webconnect.core.inject.Provider;
import com.melsatro.bo.webconnect.core.inject.exception.InvalidDeclarationException;
import com.melsatro.bo.webconnect.core.inject.extension.CustomInjectionProviderFactory;
import com.melsatro.bo.webconnect.core.inject.point.InjectionPoint;
import com.melsatro.bo.webconnect.core.rest.QueryParam;

public class QueryParamInjectionProviderFactory implements CustomInjectionProviderFactory {

    @Override
    public Provider create(InjectionPoint injectionPoint, InjectorBindingContext bindingContext) {
        // Not null-checked: the point must carry @QueryParam, or queryParam.name() later throws
        // NullPointerException.
        QueryParam queryParam = injectionPoint.findAnnotation(QueryParam.class);

        // For example, a parameter declared as int fails here, while Integer is accepted.
        if (injectionPoint.rawType().isPrimitive()) {
            throw new InvalidDeclarationException("@QueryParam does not support primitive type, "
                    + "please use Boxed type instead, e.g. Integer.class for int.class, injectionPoint="+injectionPoint);
        }
        return new QueryParamProvider(queryParam.name(), injectionPoint.rawType());
    }

}
