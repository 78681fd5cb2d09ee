/*
 * Runs a chain of MethodInterceptors around one reflective method call, handing this same object
 * to each interceptor in list order and calling the underlying method once the list is used up.
 * Each proceed call advances the shared iterator, so one instance serves one pass through the
 * chain.
 */
package com.melsatro.bo.webconnect.core.inject.intercept.handler;

import com.melsatro.bo.webconnect.core.inject.intercept.MethodInterceptor;
import com.melsatro.bo.webconnect.core.inject.intercept.MethodInvocation;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;

/**
 * The intercepted method invocation.
 */
class InterceptedMethodInvocation implements MethodInvocation {
    InterceptedMethodInvocation(Object target,
                                Method proceed,
                                Object[] arguments,
                                List<MethodInterceptor> filters,
                                Method method) {
        this.target = target;
        this.proceed = proceed;
        this.arguments = arguments;
        this.iterator = filters.iterator();
        this.method = method;
    }

    @Override
    public Object proceed() throws Throwable {
        // With interceptors A then B, the first proceed calls A; A calling proceed reaches B, and
        // B calling proceed falls through to the target. An interceptor that never calls proceed
        // ends the chain there.
        if (iterator.hasNext()) {
            MethodInterceptor interceptor = iterator.next();
            return interceptor.intercept(this);
        }

        try {
            return proceed.invoke(target, arguments);
        } catch (InvocationTargetException e) {
            // Unwraps the reflection wrapper so callers see the exception the target method itself
            // threw.
            throw e.getTargetException();
        }
    }

    @Override
    public Method getMethod() {
        return method;
    }

    @Override
    public Object getTarget() {
        return target;
    }

    @Override
    public Object[] getArguments() {
        return arguments;
    }

    final Object target;
    final Method proceed;
    final Object[] arguments;
    final Iterator<MethodInterceptor> iterator;
    final Method method;
}
