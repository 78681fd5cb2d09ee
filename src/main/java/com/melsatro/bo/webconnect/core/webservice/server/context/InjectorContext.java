/*
 * Pairs the shared service injector with a new CustomInjectionContext that carries the web-service
 * request scope. Each instance therefore resolves request-scoped beans separately.
 * ContextInterceptor creates one instance per request.
 */
package com.melsatro.bo.webconnect.core.webservice.server.context;

import com.melsatro.bo.webconnect.core.inject.BindingScope;
import com.melsatro.bo.webconnect.core.inject.CustomInjectionContext;
import com.melsatro.bo.webconnect.core.inject.Injector;
import com.melsatro.bo.webconnect.core.inject.Key;
import com.melsatro.bo.webconnect.core.webservice.server.WebServiceConstants;

public class InjectorContext {
    private final Injector serviceInjector;
    final CustomInjectionContext injectionContext;

    public InjectorContext(Injector serviceInjector) {
        this.serviceInjector = serviceInjector;
        this.injectionContext = new CustomInjectionContext();
        this.injectionContext.addCustomScope(new BindingScope(WebServiceConstants.WEB_SERVICE_REQUEST_SCOPE));
    }

    /**
     * Looks up the bean by class through this instance's injection context, so repeated calls for
     * a request-scoped type share one object.
     */
    public <T> T getInstance(Class<T> beanClass) {
        return serviceInjector.getInstance(Key.bean(beanClass), injectionContext);
    }
}
