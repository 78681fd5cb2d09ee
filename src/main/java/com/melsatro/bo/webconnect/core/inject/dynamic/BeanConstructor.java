/*
 * Creates a bare bean instance; DynamicProvider injects fields and methods into it afterwards.
 */
package com.melsatro.bo.webconnect.core.inject.dynamic;

import com.melsatro.bo.webconnect.core.inject.TransientBindingContext;

import java.lang.reflect.InvocationTargetException;

public interface BeanConstructor<T> {

    T createInstance(TransientBindingContext context)
            throws InvocationTargetException, InstantiationException, IllegalAccessException;
}
