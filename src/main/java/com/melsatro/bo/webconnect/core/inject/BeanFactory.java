package com.melsatro.bo.webconnect.core.inject;

/**
 * Supplies a bean of type T on each create call.
 */
public interface BeanFactory<T> {
    T create();
}
