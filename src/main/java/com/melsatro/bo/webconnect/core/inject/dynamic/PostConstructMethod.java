/*
 * Finds the single @PostConstruct method of a class hierarchy while DynamicProviderFactory visits
 * methods, then calls it on each new bean. visit requires no parameters and a void return. It
 * rejects a second annotated method found anywhere in the hierarchy.
 */
package com.melsatro.bo.webconnect.core.inject.dynamic;

import com.melsatro.bo.webconnect.core.inject.exception.BeanInitializationException;
import com.melsatro.bo.webconnect.core.inject.exception.InvalidDeclarationException;

import java.lang.reflect.Method;

import javax.annotation.PostConstruct;

public class PostConstructMethod {
    Method postConstructMethod;

    void visit(Method method) {
        if (method.isAnnotationPresent(PostConstruct.class)) {
            Class<?>[] paramTypes = method.getParameterTypes();
            if (paramTypes.length > 0) {
                throw new InvalidDeclarationException("@PostConstruct requires method has no parameter, method="
                        + method.getName());
            }

            if (!void.class.equals(method.getReturnType())) {
                throw new InvalidDeclarationException("@PostConstruct requires void method, method="
                        + method.getName());
            }

            // A subclass method overriding an annotated superclass method counts twice if both
            // carry the annotation, because each class's declared methods are visited.
            if (postConstructMethod != null) {
                throw new InvalidDeclarationException("@PostConstruct can only be declared once for entire " +
                        "class hierarchy, method=" + method + ", foundMethod=" + postConstructMethod);
            }

            postConstructMethod = method;
        }
    }

    void invoke(Object instance) {
        try {
            // With no annotated method found, invoke does nothing.
            if (postConstructMethod != null) {
                postConstructMethod.invoke(instance);
            }

        } catch (Exception e) {
            throw new BeanInitializationException("failed to invoke @PostConstruct method, postConstructMethod="
                    + postConstructMethod, e);
        }
    }
}
