/*
 * Common contract through which Module writes each recorded builder's bindings into BeanBindings.
 */
package com.melsatro.bo.webconnect.core.inject.binding;

import com.melsatro.bo.webconnect.core.inject.BeanBindings;

public interface BindingBuilder {
    void createBindings(BeanBindings beanBindings);
}
