/*
 * Collects, per method, the providers of the interceptors bound to it, then turns them into
 * interceptor instances on demand. ConstructorBuilder fills it while scanning a class, and
 * ProxyConstructor calls createInterceptors once for each proxy it creates.
 */
package com.melsatro.bo.webconnect.core.inject.intercept;

import com.melsatro.bo.webconnect.core.inject.Provider;
import com.melsatro.bo.webconnect.core.inject.TransientBindingContext;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class InterceptorProviders {
    private Map<Method, List<Provider<? extends MethodInterceptor>>> interceptorProviders;

    /**
     * The map is only created by the first addProvider, so a null map means nothing was bound.
     */
    public boolean isEmpty() {
        return interceptorProviders == null;
    }

    public void addProvider(Method method, Provider<? extends MethodInterceptor> provider) {
        if (interceptorProviders == null) {
            interceptorProviders =
                    new HashMap<Method, List<Provider<? extends MethodInterceptor>>>();
        }

        List<Provider<? extends MethodInterceptor>> providers = interceptorProviders.get(method);
        if (providers == null) {
            providers = new ArrayList<Provider<? extends MethodInterceptor>>();
            interceptorProviders.put(method, providers);
        }

        providers.add(provider);
    }

    /**
     * Must only be called when isEmpty() is false, since the map is still null otherwise;
     * ConstructorBuilder creates a ProxyConstructor only in that case. Each call asks every
     * provider again with the given context, so each proxy gets its own lists, in the order the
     * providers were added.
     */
    public Map<Method, List<MethodInterceptor>> createInterceptors(TransientBindingContext context) {
        Map<Method, List<MethodInterceptor>> interceptors = new HashMap<Method, List<MethodInterceptor>>();

        for (Map.Entry<Method, List<Provider<? extends MethodInterceptor>>>
                entry : interceptorProviders.entrySet()) {

            List<MethodInterceptor> methodInterceptors = new LinkedList<MethodInterceptor>();
            List<Provider<? extends MethodInterceptor>> providers = entry.getValue();
            for (Provider<? extends MethodInterceptor> provider : providers) {
                methodInterceptors.add(provider.get(context));
            }
            interceptors.put(entry.getKey(), methodInterceptors);
        }

        return interceptors;
    }
}
