/*
 * Holds one annotated bean method exposed as a JMX operation, together with its description.
 * AnnotationMBean creates one for each MBeanOperation method it finds. It asks it for an
 * MBeanOperationInfo under the registered operation name and routes invoke calls through it to the
 * method by reflection.
 */
package com.melsatro.bo.webconnect.core.jmx;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;

class MBeanMethod {

    final String description;
    final Method operation;

    MBeanMethod(String description, Method operation) {
        this.description = description;
        this.operation = operation;
    }

    MBeanOperationInfo createMBeanOperationInfo(String operationName) {
        Class<?>[] parameterTypes = operation.getParameterTypes();

        MBeanParameterInfo[] signatures = new MBeanParameterInfo[parameterTypes.length];
        Annotation[][] parameterAnnotations = operation.getParameterAnnotations();
        for (int i = 0; i < parameterTypes.length; i++) {
            String name;
            String description = null;
            Class<?> type = parameterTypes[i];
            // A parameter without MBeanParameter gets a positional name, so an unannotated second
            // parameter is named p1.
            MBeanParameter parameter = findParameterAnnotation(parameterAnnotations[i]);
            if (parameter != null) {
                name = parameter.name();
                description = parameter.description();
            } else {
                name = "p" + i;
            }

            // Types are reported by Class.getName, so int is "int" and String[] is
            // "[Ljava.lang.String;".
            signatures[i] = new MBeanParameterInfo(name, type.getName(), description);
        }

        // Impact is always UNKNOWN; the name is the one the operation is registered and invoked by.
        return new MBeanOperationInfo(operationName, this.description, signatures, operation.getReturnType().getName(), MBeanOperationInfo.UNKNOWN);
    }

    /**
     * Returns the first MBeanParameter among one parameter's annotations, or null when it has
     * none.
     */
    MBeanParameter findParameterAnnotation(Annotation[] parameterAnnotation) {
        for (Annotation annotation : parameterAnnotation) {
            if (annotation.annotationType().equals(MBeanParameter.class)) {
                return (MBeanParameter) annotation;
            }
        }
        return null;
    }

    Object invoke(Object bean, Object[] params) throws IllegalAccessException, InvocationTargetException {
        // The number and types of params are not checked here; Method.invoke itself rejects a
        // mismatch.
        return operation.invoke(bean, params);
    }
}
