/*
 * Javassist proxy handler that routes each call through the interceptor list registered for its
 * Method. It builds a fresh InterceptedMethodInvocation per call, so separate calls never share
 * iterator state.
 */
package com.melsatro.bo.webconnect.core.inject.intercept.handler;

import com.melsatro.bo.webconnect.core.inject.intercept.MethodInterceptor;
import com.melsatro.bo.webconnect.core.util.AssertUtils;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import javassist.util.proxy.MethodHandler;

public class JavaAssistMethodHandler implements MethodHandler {
    public JavaAssistMethodHandler(Map<Method,List<MethodInterceptor>> interceptors) {
        this.interceptors = interceptors;
    }

    @Override
    public Object invoke(final Object self, final Method method, final Method proceed, final Object[] args) throws Throwable {
        // The lookup uses the Method object javassist passes in, so the map needs an entry for
        // every method the proxy routes here, as the assertion below checks.
        List<MethodInterceptor> methodInterceptors = interceptors.get(method);

        AssertUtils.assertNotNull(methodInterceptors, "java assist filters method on ProxyClass, at this point, method will be intercepted");
        // proceed is the javassist forwarder to the superclass implementation, called once all
        // interceptors have passed control on.
        return new InterceptedMethodInvocation(self, proceed, args, methodInterceptors, method).proceed();
    }

    private final Map<Method,List<MethodInterceptor>> interceptors;
}
