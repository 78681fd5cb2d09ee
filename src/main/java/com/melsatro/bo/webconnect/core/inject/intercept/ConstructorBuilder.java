/*
 * Chooses how beans of one class are instantiated. build first walks the class and its
 * superclasses, asks each interceptor binding of the injector's binding context whether it applies
 * to each declared method, and resolves a provider for every match. With no match it returns a
 * PlainConstructor; otherwise it generates a javassist subclass of the target whose handled
 * methods are picked by the binding context's intercept check, and returns a ProxyConstructor
 * holding that class together with the collected providers.
 */
package com.melsatro.bo.webconnect.core.inject.intercept;

import com.melsatro.bo.webconnect.core.inject.InjectorBindingContext;
import com.melsatro.bo.webconnect.core.inject.InjectorImpl;
import com.melsatro.bo.webconnect.core.inject.Key;
import com.melsatro.bo.webconnect.core.inject.Provider;
import com.melsatro.bo.webconnect.core.inject.dynamic.BeanConstructor;
import com.melsatro.bo.webconnect.core.inject.dynamic.PlainConstructor;
import com.melsatro.bo.webconnect.core.util.Visitor;

import java.lang.reflect.Method;

import javassist.util.proxy.MethodFilter;
import javassist.util.proxy.ProxyFactory;

public class ConstructorBuilder<T> {


    private final Class<? extends T> targetClass;
    private final InjectorImpl injector;

    public ConstructorBuilder(Class<? extends T> targetClass, InjectorImpl injector) {
        this.targetClass = targetClass;
        this.injector = injector;
    }

    public BeanConstructor<T> build() {
        // Providers are resolved here, once per builder; the interceptor objects themselves are
        // created later, per instance, by ProxyConstructor.
        InterceptorProviders interceptorProviders = bindInterceptors();
        if (interceptorProviders.isEmpty()) {
            return new PlainConstructor<T>(targetClass);
        } else {
            return createProxyObjectConstructor(interceptorProviders);
        }
    }

    private BeanConstructor<T> createProxyObjectConstructor(InterceptorProviders interceptorProviders) {
        ProxyFactory proxyFactory = new ProxyFactory();

        proxyFactory.setSuperclass(targetClass);
        // Only methods for which this filter returns true are routed through the handler set on
        // each instance; the rest run the superclass code directly.
        proxyFactory.setFilter(new MethodFilter() {
            public boolean isHandled(Method m) {
                return injector.bindingContext.intercept(m);
            }
        });

        // The subclass is generated once here, so every instance built by the returned constructor
        // shares this class.
        Class<? extends T> proxyClass = (Class<? extends T>) proxyFactory.createClass();

        return new ProxyConstructor<T>(proxyClass, interceptorProviders);
    }

    // walks the class hierarchy up to Object and collects interceptor providers for every matching method
    private InterceptorProviders bindInterceptors() {
        final InterceptorProviders interceptorProviders = new InterceptorProviders();
        InjectorBindingContext bindingContext = injector.bindingContext;

        Class visitorType = targetClass;
        // The walk stops at Object, so its methods are never inspected; declared methods of every
        // superclass are included, private ones too, which is why an annotated private method
        // anywhere in the hierarchy makes build fail.
        while (!visitorType.equals(Object.class)) {
           final Method[] methods = visitorType.getDeclaredMethods();
            for (final Method method : methods) {
                bindingContext
                        .visitInterceptorBindings(new Visitor<AnnotatedMethodInterceptorBinding>() {
                            @Override
                            public void visit(AnnotatedMethodInterceptorBinding binding) {
                                // For example, a method carrying two annotations that each have a
                                // binding yields two providers for that Method, in the order the
                                // bindings are visited.
                                if (binding.accept(method)) {
                                    Provider<? extends MethodInterceptor>provider =
                                            injector.getProvider(Key.bean(binding.getInterceptorClass()));
                                    interceptorProviders.addProvider(method, provider);
                                }
                            }
                        });
            }
            visitorType = visitorType.getSuperclass();
        }
        return interceptorProviders;
    }
}
