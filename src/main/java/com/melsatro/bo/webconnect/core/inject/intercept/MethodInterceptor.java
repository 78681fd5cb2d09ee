/*
 * Callback given each intercepted call as a MethodInvocation; it may throw any Throwable.
 */
package com.melsatro.bo.webconnect.core.inject.intercept;

public interface MethodInterceptor {
    Object intercept(MethodInvocation methodInvocation) throws Throwable;
}
