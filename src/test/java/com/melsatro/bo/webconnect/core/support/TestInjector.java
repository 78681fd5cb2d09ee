package com.melsatro.bo.webconnect.core.support;

import com.melsatro.bo.webconnect.core.inject.Module;
import com.melsatro.bo.webconnect.core.inject.configuration.InjectorBuilder;
import com.melsatro.bo.webconnect.core.log.DefaultLogFilter;
import com.melsatro.bo.webconnect.core.log.LogFilter;
import com.melsatro.bo.webconnect.core.log.Logger;
import com.melsatro.bo.webconnect.core.log.LoggerImpl;
import com.melsatro.bo.webconnect.core.property.PropertyKey;

/**
 * Builds one class through an injector whose module binds the logger and sets the given
 * properties (name, value, name, value, ...) as text, as a properties file would; log.target is
 * "file" so no database is needed.
 */
public final class TestInjector {
    public static <T> T instance(Class<T> type, String... properties) {
        return InjectorBuilder.createInjector(new Module() {
            @Override
            public void configure() {
                bind(Logger.class).to(LoggerImpl.class);
                bind(LogFilter.class).to(DefaultLogFilter.class);
                setProperty(PropertyKey.stringKey("log.target"), "file");
                for (int i = 0; i < properties.length; i += 2)
                    setProperty(PropertyKey.stringKey(properties[i]), properties[i + 1]);
            }
        }).getInstance(type);
    }

    private TestInjector() {
    }
}
