/*
 * Creates beans through the class's public no-argument constructor, found once when this object is
 * built; the context argument is ignored.
 */
package com.melsatro.bo.webconnect.core.inject.dynamic;

import com.melsatro.bo.webconnect.core.inject.TransientBindingContext;
import com.melsatro.bo.webconnect.core.inject.exception.InvalidDeclarationException;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class PlainConstructor<T> implements BeanConstructor<T> {
    final Constructor<? extends T> constructor;

    public PlainConstructor(Class<? extends T> type) {
        try {
            // getConstructor finds only public constructors, so a private or protected no-argument
            // constructor, or none at all, ends in InvalidDeclarationException here.
            constructor = type.getConstructor();
        } catch (NoSuchMethodException e) {
            throw new InvalidDeclarationException("can not find empty constructor, class=" + type, e);
        }
    }


    @Override
    public T createInstance(TransientBindingContext context)
            throws InvocationTargetException, InstantiationException, IllegalAccessException {
        return constructor.newInstance();
    }

}
