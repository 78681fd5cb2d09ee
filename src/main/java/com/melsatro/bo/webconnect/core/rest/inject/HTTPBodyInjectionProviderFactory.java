/*
 * Builds an HTTP body provider for an injection point, using only the point's raw type.
 */
package com.melsatro.bo.webconnect.core.rest.inject;

import com.melsatro.bo.webconnect.core.inject.InjectorBindingContext;
import com.melsatro.bo.webconnect.core.inject.Provider;
import com.melsatro.bo.webconnect.core.inject.extension.CustomInjectionProviderFactory;
import com.melsatro.bo.webconnect.core.inject.point.InjectionPoint;

public class HTTPBodyInjectionProviderFactory implements CustomInjectionProviderFactory {

    @Override
    public Provider create(InjectionPoint injectionPoint, InjectorBindingContext bindingContext) {
        // Creates a new provider on each call. For example, a point of type Order gets a provider
        // that parses the body into an Order.
        return new HTTPBodyProvider(injectionPoint.rawType());
    }

}
