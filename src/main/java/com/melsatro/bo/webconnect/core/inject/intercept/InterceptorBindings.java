/*
 * Ordered list of annotation-to-interceptor bindings, kept in the order they are added, offering a
 * yes/no test per method and a visit over all bindings.
 */
package com.melsatro.bo.webconnect.core.inject.intercept;

import com.melsatro.bo.webconnect.core.util.Visitor;

import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;

public class InterceptorBindings {

    final List<AnnotatedMethodInterceptorBinding> bindings = new LinkedList<AnnotatedMethodInterceptorBinding>();

    public boolean accept(Method method) {
        for (AnnotatedMethodInterceptorBinding binding : bindings) {
            // Returns at the first match, so later bindings are not consulted; an earlier
            // binding's private-method exception still propagates from here.
            if (binding.accept(method)) {
                return true;
            }
        }
        return false;
    }

    public void visitBindings(Visitor<AnnotatedMethodInterceptorBinding> visitor) {
        for (AnnotatedMethodInterceptorBinding binding : bindings) {
            visitor.visit(binding);
        }
    }

    public void addBinding(AnnotatedMethodInterceptorBinding binding) {
        bindings.add(binding);
    }
}
