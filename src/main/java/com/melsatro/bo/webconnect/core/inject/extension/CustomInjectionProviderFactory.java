/*
 * Builds the Provider for one injection point from the binding context; CustomInjectionBindings
 * holds one such factory per custom annotation.
 */
package com.melsatro.bo.webconnect.core.inject.extension;

import com.melsatro.bo.webconnect.core.inject.InjectorBindingContext;
import com.melsatro.bo.webconnect.core.inject.Provider;
import com.melsatro.bo.webconnect.core.inject.point.InjectionPoint;

public interface CustomInjectionProviderFactory {

    Provider create(InjectionPoint injectionPoint, InjectorBindingContext bindingContext);
}
