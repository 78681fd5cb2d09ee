/*
 * Decides which fields and methods take part in injection: only members marked @Resource or
 * @Inject become injection points, a field as one point and a method as one point per parameter.
 * Unmarked members yield null rather than an empty result, so callers need to check for null.
 */
package com.melsatro.bo.webconnect.core.inject.point;

import com.melsatro.bo.webconnect.core.inject.Inject;
import com.melsatro.bo.webconnect.core.inject.exception.InvalidDeclarationException;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

/**
 * The injection point scanner.
 */
public class InjectionPointScanner {
    public InjectionPoint createFieldInjectionPointIfAny(Field field) {
        if (field.isAnnotationPresent(Resource.class)
                || field.isAnnotationPresent(Inject.class)) {
            return new FieldInjectionPoint(field);
        }

        return null;
    }

    boolean checkAndValidateMethodInjectionPoint(Method method) {
        if (method.isAnnotationPresent(Resource.class)
                || method.isAnnotationPresent(Inject.class)) {
            Class<?>[] paramTypes = method.getParameterTypes();
            // A marked method with no parameters has nothing to inject, so it is rejected with an
            // exception instead of being silently skipped.
            if (paramTypes.length == 0) {
                throw new InvalidDeclarationException("@Inject/@Resource should be declared on method has parameter, method=" + method);
            }

            return true;
        }

        return false;
    }

    public List<InjectionPoint> createMethodInjectionPointsIfAny(Method method) {
        if (!checkAndValidateMethodInjectionPoint(method)) {
            return null;
        }

        Class<?>[] paramTypes = method.getParameterTypes();

        List<InjectionPoint> injectionPoints = new ArrayList<>(paramTypes.length);
        // For an annotated set(A a, B b) this yields two points with indices 0 and 1, in parameter
        // order.
        for (int i = 0; i < paramTypes.length; i++) {
            injectionPoints.add(new MethodParamInjectionPoint(method, i));
        }

        return injectionPoints;
    }
}
