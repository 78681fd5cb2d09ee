package com.melsatro.bo.webconnect.core.inject.intercept.configuration;

import com.melsatro.bo.webconnect.core.inject.intercept.MethodInterceptor;

/**
 * Second step of the binding chain, which names the interceptor for the annotation chosen before.
 */
public interface InterceptorBindingBuilder {
    /**
     * Declare the <code>MethodInterceptorClass</code> that perform the method.
     * @param interceptorClass the interceptor class.
     */
    void by(Class<? extends MethodInterceptor> interceptorClass);
}
