/*
 * Describes one intercepted call: its method, target object and arguments, plus proceed to run the
 * call.
 */
package com.melsatro.bo.webconnect.core.inject.intercept;

import java.lang.reflect.Method;

public interface MethodInvocation {

    /**
     * proceed with target method.
     */
    Object proceed() throws Throwable;

    Method getMethod();

    Object getTarget();

    Object[] getArguments();

}
