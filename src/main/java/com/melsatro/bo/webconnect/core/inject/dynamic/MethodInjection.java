/*
 * Pairs a method with one provider per parameter; inject obtains every argument from the context
 * and invokes the method on the instance.
 */
package com.melsatro.bo.webconnect.core.inject.dynamic;

import com.melsatro.bo.webconnect.core.inject.Provider;
import com.melsatro.bo.webconnect.core.inject.TransientBindingContext;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

class MethodInjection {
    final Method method;
    final List<Provider> paramProviders;

    MethodInjection(Method method, List<Provider> paramProviders) {
        this.method = method;
        this.paramProviders = paramProviders;
    }


    void inject(Object instance, TransientBindingContext context)
            throws InvocationTargetException, IllegalAccessException {
        Object[] params = new Object[paramProviders.size()];
        int index = 0;
        // Provider order must match parameter order, since the value from provider i becomes
        // argument i; an empty list calls the method with no arguments.
        for (Provider provider : paramProviders) {
            params[index] = provider.get(context);
            index++;
        }
        
        method.invoke(instance, params);
    }
}
