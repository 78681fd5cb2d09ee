/*
 * Fluent step that chooses what the bound type resolves to: an implementation class, a fixed
 * instance or a factory class.
 */
package com.melsatro.bo.webconnect.core.inject.binding;

import com.melsatro.bo.webconnect.core.inject.BeanFactory;

public interface BeanLinkedBindingBuilder<T> extends BeanScopedBindingBuilder<T> {
    BeanScopedBindingBuilder<T> to(Class<? extends T> implementationClass);

    void toInstance(T instance);

    BeanScopedBindingBuilder<T> toFactory(Class<? extends BeanFactory<T>> beanFactoryClass);
}
