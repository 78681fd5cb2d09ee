/*
 * Pairs the optional getter and setter of one JMX attribute under a single name, together with its
 * description. AnnotationMBean fills it while scanning methods and turns it into an
 * MBeanAttributeInfo. It then calls getProperty and setProperty, which invoke the getter or setter
 * on the bean by reflection and report a missing accessor as AttributeNotFoundException.
 */
package com.melsatro.bo.webconnect.core.jmx;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.management.AttributeNotFoundException;
import javax.management.IntrospectionException;
import javax.management.MBeanAttributeInfo;
import javax.management.ReflectionException;

class MBeanProperty {

    final String name;
    private String description;
    Method getter;
    private Method setter;

    MBeanProperty(String name) {
        this.name = name;
    }

    void setDescriptionIfNotHas(String description) {
        // Null and empty both count as unset, so the first non-empty description sticks and later
        // ones are ignored.
        if (this.description == null || this.description.length() == 0) {
            this.description = description;
        }
    }

    void setGetter(Method getter) {
        this.getter = getter;
    }

    void setSetter(Method setter) {
        this.setter = setter;
    }

    private boolean isReadable() {
        return this.getter != null;
    }

    private boolean isWritable() {
        return this.setter != null;
    }

    Object getProperty(Object instance) throws ReflectionException, AttributeNotFoundException {
        // A write-only attribute throws here instead of returning null.
        if (!isReadable()) {
            throw new AttributeNotFoundException("attribute is not readable: " + name);
        }
        try {
            return getter.invoke(instance);
        } catch (IllegalAccessException e) {
            throw new ReflectionException(e);
        } catch (InvocationTargetException e) {
            throw new ReflectionException(e);
        }
    }

    void setProperty(Object instance, Object value) throws ReflectionException, AttributeNotFoundException {
        // A read-only attribute throws here, and setAttributes logs and skips it.
        if (!isWritable()) {
            throw new AttributeNotFoundException("attribute is not writable: " + name);
        }

        try {
            setter.invoke(instance, value);
        } catch (IllegalAccessException e) {
            throw new ReflectionException(e);
        } catch (InvocationTargetException e) {
            throw new ReflectionException(e);
        }
    }

    MBeanAttributeInfo createMBeanAttributeInfo() throws IntrospectionException {
        // MBeanAttributeInfo derives type, readability and writability from the two methods and
        // throws IntrospectionException when they disagree, such as a getter and setter of
        // different types.
        return new MBeanAttributeInfo(name, description, getter, setter);
    }
}
