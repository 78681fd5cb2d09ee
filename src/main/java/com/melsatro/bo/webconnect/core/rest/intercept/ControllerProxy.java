/*
 * Runs one HTTP-method call on a controller, either directly or through a chain of interceptors.
 * execute hands the proxy and its interceptor list to an Invocation, which calls each interceptor
 * in list order and finally comes back to invokeController. With a null list the controller is
 * called straight away.
 */
package com.melsatro.bo.webconnect.core.rest.intercept;

import com.melsatro.bo.webconnect.core.rest.Controller;
import com.melsatro.bo.webconnect.core.rest.result.Result;

import java.util.List;

import org.apache.bcel.verifier.exc.InvalidMethodException;

public class ControllerProxy
{
    private final Controller controller;
    private final String method;
    private final List<Interceptor> interceptors;

    public ControllerProxy(Controller controller, String method, List<Interceptor> interceptors)
    {
        this.controller = controller;
        this.method = method;
        this.interceptors = interceptors;
    }

    public Result execute() throws Exception
    {
        // A null list skips the chain entirely. An empty list still reaches the controller,
        // through Invocation's exhausted iterator.
        if (interceptors == null) {
            return invokeController();
        }
        return new Invocation(this, interceptors).proceed();
    }

    Result invokeController() throws Exception
    {
        // Matching is exact and case-sensitive, so "get" or "PATCH" falls through to the exception
        // below.
        if ("GET".equals(method)) {
            return controller.get();
        } else if ("POST".equals(method)) {
            return controller.post();
        } else if ("PUT".equals(method)) {
            return controller.put();
        } else if ("DELETE".equals(method)) {
            return controller.delete();
        } else if ("HEAD".equals(method)) {
            return controller.head();
        } else {
            throw new InvalidMethodException("unsupported method, method=" + method);
        }
    }

    public Controller getController()
    {
        return controller;
    }

    public List<Interceptor> getInterceptors()
    {
        return interceptors;
    }

    /**
     * Returns the first interceptor, in list order, that is an instance of the given class or a
     * subclass of it, or null when none matches.
     */
    public <T extends Interceptor> T findInterceptor(Class<T> interceptorClass)
    {
        for (Interceptor interceptor: interceptors) {
            if (interceptorClass.isInstance(interceptor)) {
                return (T) interceptor;
            }
        }
        return null;
    }

}
