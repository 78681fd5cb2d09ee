/*
 * First fluent step, allowing an optional name before the target is chosen.
 */
package com.melsatro.bo.webconnect.core.inject.binding;

public interface BeanNamedBindingBuilder<T> extends BeanLinkedBindingBuilder<T> {
    BeanLinkedBindingBuilder<T> withName(String name);
}
