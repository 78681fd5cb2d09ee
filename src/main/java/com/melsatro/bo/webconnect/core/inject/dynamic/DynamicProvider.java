/*
 * Creates and injects beans for one key. get returns an instance already kept in the context for
 * its scope. Otherwise it constructs one, stores it, sets the injected fields, calls the injected
 * methods, and then runs the post-construct method. The factory fills the field and method lists
 * before the provider is used. Reflection exceptions are wrapped in BeanInitializationException
 * naming the key.
 */
package com.melsatro.bo.webconnect.core.inject.dynamic;

import com.melsatro.bo.webconnect.core.inject.Key;
import com.melsatro.bo.webconnect.core.inject.Provider;
import com.melsatro.bo.webconnect.core.inject.Scope;
import com.melsatro.bo.webconnect.core.inject.TransientBindingContext;
import com.melsatro.bo.webconnect.core.inject.exception.BeanInitializationException;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class DynamicProvider<T> implements Provider<T> {
    final Key<T> key;
    final Scope scope;

    final BeanConstructor<T> constructor;
    final List<FieldInjection> fieldInjections = new ArrayList<>();
    final List<MethodInjection> methodInjections = new ArrayList<>();

    final PostConstructMethod postConstruct;

    public DynamicProvider(BeanConstructor<T> constructor,
                           Key<T> key,
                           Scope scope,
                           PostConstructMethod postConstruct) {
        this.constructor = constructor;
        this.key = key;
        this.scope = scope;
        this.postConstruct = postConstruct;
    }

    @Override
    public T get(TransientBindingContext context) {

        T instance = context.findInstance(scope, key);
        if (instance != null) {
            return instance;
        }

        try {
            // Prototype instances are never shared, so creation skips the lock.
            if (Scope.PROTOTYPE.equals(scope)) {
                return createInstance(context);
            }

            // Only one thread builds a shared instance per key; a waiting thread gets it from the
            // recheck in createInstance.
            synchronized (key) {
                return createInstance(context);
            }
        } catch (InstantiationException e) {
            throw new BeanInitializationException("failed to create bean, key=" + key, e);
        } catch (IllegalAccessException e) {
            throw new BeanInitializationException("failed to create bean, key=" + key, e);
        } catch (InvocationTargetException e) {
            throw new BeanInitializationException("failed to create bean, key=" + key, e);
        }
    }

    private T createInstance(TransientBindingContext context)
            throws IllegalAccessException, InvocationTargetException, InstantiationException {
        // Rechecked inside the lock, since another thread may have stored the bean while this one
        // waited.
        T instance = context.findInstance(scope, key);
        if (instance != null) {
            return instance;
        }

        instance = constructor.createInstance(context);
        // Stored before injection. In a scope where the context keeps instances, a dependency that
        // leads back to this key finds this same instance, partly injected, instead of starting
        // another build.
        context.putInstance(scope, key, instance);

        // Fields are set before methods are called, so injected methods can read injected fields;
        // the post-construct method runs last and sees both.
        for (FieldInjection fieldInjection: fieldInjections) {
            fieldInjection.inject(instance, context);
        }

        for (MethodInjection methodInjection: methodInjections) {
            methodInjection.inject(instance, context);
        }


        postConstruct.invoke(instance);


        return instance;
    }

    /**
     * setAccessible lets private fields and methods be used by the later reflective calls.
     */
    void addFieldInjection(Field field, Provider fieldProvider) {
        field.setAccessible(true);
        fieldInjections.add(new FieldInjection(field, fieldProvider));
    }

    void addMethodInjection(Method method, List<Provider> paramProviders) {
        method.setAccessible(true);
        methodInjections.add(new MethodInjection(method, paramProviders));
    }
}
