/*
 * Contract for producing a T, given the transient context of the current injection.
 */
package com.melsatro.bo.webconnect.core.inject;

public interface Provider<T> {
    T get(TransientBindingContext context);
}
