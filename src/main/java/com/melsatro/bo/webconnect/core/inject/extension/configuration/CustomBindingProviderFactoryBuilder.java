/*
 * Second fluent step, returned by annotatedWith, that supplies the factory for the chosen
 * annotation.
 */
package com.melsatro.bo.webconnect.core.inject.extension.configuration;

import com.melsatro.bo.webconnect.core.inject.extension.CustomInjectionProviderFactory;

public interface CustomBindingProviderFactoryBuilder {
    void by(CustomInjectionProviderFactory customInjectionProviderFactory);
}
