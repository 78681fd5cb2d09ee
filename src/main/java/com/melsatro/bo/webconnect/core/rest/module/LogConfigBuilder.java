/*
 * Implements each step of the fluent logging chain that a REST module exposes through log(), e.g.
 * log().toDB().onError().filterBy(F.class). Every call writes straight into the module's shared
 * service description, or adds a binding to the module. Each call returns this, typed as the next
 * interface, so the caller moves through destination, then level, then filter.
 */
package com.melsatro.bo.webconnect.core.rest.module;

import com.melsatro.bo.webconnect.core.log.LogFilter;
import com.melsatro.bo.webconnect.core.platform.log.LogFilterConfig;
import com.melsatro.bo.webconnect.core.platform.log.LogLevelConfig;
import com.melsatro.bo.webconnect.core.platform.log.LogOption;
import com.melsatro.bo.webconnect.core.rest.RESTServiceConstants;
import com.melsatro.bo.webconnect.core.rest.RESTServiceDescription;

public class LogConfigBuilder implements LogConfig, LogLevelConfig, LogFilterConfig {
    private final RESTServiceDescription serviceDescription;
    private final RESTServiceModule module;

    public LogConfigBuilder(RESTServiceDescription serviceDescription, RESTServiceModule module) {
        this.serviceDescription = serviceDescription;
        this.module = module;
    }

    @Override
    public LogLevelConfig toConsole() {
        // toConsole and toDB only set the flag; RESTServiceModule reads it later, while binding
        // interceptors, to choose the logger initializer.
        serviceDescription.logToConsoleOnly.set(true);
        return this;
    }

    @Override
    public LogLevelConfig toDB() {
        serviceDescription.logToConsoleOnly.set(false);
        return this;
    }

    @Override
    public LogFilterConfig always() {
        serviceDescription.setLogOption(LogOption.ALWAYS);
        return this;
    }

    @Override
    public LogFilterConfig onError() {
        serviceDescription.setLogOption(LogOption.ON_ERROR);
        return this;
    }

    @Override
    public void filterBy(Class<? extends LogFilter> filterClass) {
        // The filter class is bound in HTTP request scope, so its instances are created per
        // request rather than once for the module.
        module
                .bind(LogFilter.class)
                .to(filterClass)
                .in(RESTServiceConstants.HTTP_REQUEST_SCOPE);
    }
}
