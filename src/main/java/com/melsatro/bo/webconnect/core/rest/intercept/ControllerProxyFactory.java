/*
 * Builds a ControllerProxy for one call. It asks the injector for a controller of the configured
 * class and for the list of interceptors, resolving both through the caller's injection context,
 * then binds them to the HTTP method name.
 */
package com.melsatro.bo.webconnect.core.rest.intercept;

import com.melsatro.bo.webconnect.core.inject.CustomInjectionContext;
import com.melsatro.bo.webconnect.core.inject.Injector;
import com.melsatro.bo.webconnect.core.inject.Key;
import com.melsatro.bo.webconnect.core.rest.Controller;

import java.util.List;

public final class ControllerProxyFactory
{
    private final Injector injector;
    private final Class<? extends Controller> controllerClass;

    public ControllerProxyFactory(Injector injector, Class<? extends Controller> controllerClass)
    {
        this.injector = injector;
        this.controllerClass = controllerClass;
    }

    public ControllerProxy create(String method, CustomInjectionContext context)
    {
        // Both lookups go through the context passed to this call, not one fixed when the factory
        // was constructed.
        Controller controller = injector.getInstance(Key.bean(controllerClass), context);
        List<Interceptor> interceptors = injector.getInstance(Key.list(Interceptor.class), context);
        return new ControllerProxy(controller, method, interceptors);
    }

    public Class<? extends Controller> getControllerClass()
    {
        return controllerClass;
    }

}
