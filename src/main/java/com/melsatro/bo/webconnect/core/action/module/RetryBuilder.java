package com.melsatro.bo.webconnect.core.action.module;

import com.melsatro.bo.webconnect.core.action.ActionConstants;
import com.melsatro.bo.webconnect.core.action.Interceptor;
import com.melsatro.bo.webconnect.core.action.interceptor.RetryInterceptor;
import com.melsatro.bo.webconnect.core.inject.binding.ListItemBindingBuilder;
import com.melsatro.bo.webconnect.core.inject.type.Types;
import com.melsatro.bo.webconnect.core.util.TimeLength;

import java.util.ArrayList;
import java.util.List;

/**
 * A builder for retry configuration
 */
public class RetryBuilder {
    /**
     * Null means not set. Nothing is then written, and any existing module property stays as it
     * is.
     */
    TimeLength retryInterval;
    Integer maxAttempts;

    final List<Class<? extends Exception>> onExceptionClasses = new ArrayList<Class<? extends Exception>>();

    /**
     * Called from ActionModule.bindInterceptors. RetryInterceptor lands after the built-in
     * interceptors and before ActionConfigurationInterceptor.
     */
    void bind(ActionModule module, ListItemBindingBuilder<Interceptor> interceptorBuilder) {
        interceptorBuilder.addItem(RetryInterceptor.class);

        // A property already set on the module wins over the builder value. The builder only fills
        // a gap.
        if (retryInterval != null && !module.hasProperty(ActionConstants.CONTEXT_RETRY_INTERVAL)) {
            module.setProperty(ActionConstants.CONTEXT_RETRY_INTERVAL, retryInterval);
        }

        if (maxAttempts != null && !module.hasProperty(ActionConstants.CONTEXT_MAX_ATTEMPTS)) {
            module.setProperty(ActionConstants.CONTEXT_MAX_ATTEMPTS, maxAttempts);
        }

        // The list is bound under this name even when on() was never called; in that case it is
        // empty.
        module.bind(Types.generic(List.class, Types.generic(Class.class, Types.typeExtends(Exception.class))))
                .withName("action.retry.onExceptionClasses")
                .toInstance(onExceptionClasses);
    }

    /**
     * Trigger retry when the configured Exception is thrown at run-time.
     *
     * @param exceptionClass the exception class to catch at run-time
     * @return the retry configuration object
     */
    public RetryBuilder on(Class<? extends Exception> exceptionClass) {
        onExceptionClasses.add(exceptionClass);

        return this;
    }

    /**
     * Set retry interval time length.
     *
     * @param retryInterval retry interval time length
     * @return the retry configuration object
     */
    public RetryBuilder retryInterval(TimeLength retryInterval) {
        this.retryInterval = retryInterval;

        return this;
    }

    /**
     * Set maximum retry attempts.
     *
     * @param maxAttempts maximum retry attempts
     * @return the retry configuration object
     */
    public RetryBuilder maxAttempts(int maxAttempts) {
        // The value is boxed so that null can mean unset. There is no range check, so zero or
        // negative values are stored as given.
        this.maxAttempts = maxAttempts;

        return this;
    }
}
