/*
 * Creates one intercepted bean: it instantiates the generated proxy class, builds fresh
 * interceptors for it from the stored providers, and attaches them through a javassist method
 * handler.
 */
package com.melsatro.bo.webconnect.core.inject.intercept;

import com.melsatro.bo.webconnect.core.inject.TransientBindingContext;
import com.melsatro.bo.webconnect.core.inject.dynamic.BeanConstructor;
import com.melsatro.bo.webconnect.core.inject.intercept.handler.JavaAssistMethodHandler;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import javassist.util.proxy.ProxyObject;

public class ProxyConstructor<T> implements BeanConstructor<T> {

    private final Class<? extends T> proxyClass;
    private final InterceptorProviders interceptorProviders;

    public ProxyConstructor(Class<? extends T> proxyClass, InterceptorProviders interceptorProviders) {
        this.proxyClass = proxyClass;
        this.interceptorProviders = interceptorProviders;
    }

    @Override
    public T createInstance(TransientBindingContext context) throws InstantiationException, IllegalAccessException {

        // Class.newInstance needs an accessible no-argument constructor, and the handler is
        // attached only after that constructor has returned.
        T instance = proxyClass.newInstance();
        Map<Method, List<MethodInterceptor>> interceptors = interceptorProviders.createInterceptors(context);

        ((ProxyObject) instance).setHandler(new JavaAssistMethodHandler(interceptors));
        return instance;
    }

}
