/*
 * Fluent log settings returned by ActionModule.log(). always() or onError() writes the option into
 * the module's shared ActionDescription and returns this object, so filterBy() can follow.
 * filterBy() binds the given LogFilter class on the owning module in injection scope.
 */
package com.melsatro.bo.webconnect.core.action.module;

import com.melsatro.bo.webconnect.core.action.ActionDescription;
import com.melsatro.bo.webconnect.core.inject.Scope;
import com.melsatro.bo.webconnect.core.log.LogFilter;
import com.melsatro.bo.webconnect.core.platform.log.LogFilterConfig;
import com.melsatro.bo.webconnect.core.platform.log.LogLevelConfig;
import com.melsatro.bo.webconnect.core.platform.log.LogOption;

/**
 * Provide the action logging configuration
 */
public class LogConfigBuilder implements LogLevelConfig, LogFilterConfig {
    private final ActionDescription actionDescription;
    private final ActionModule module;

    public LogConfigBuilder(ActionDescription actionDescription, ActionModule module) {
        this.actionDescription = actionDescription;
        this.module = module;
    }

    /**
     * Overwrites any earlier option; if neither method is called, ActionModule falls back to
     * ALWAYS.
     */
    @Override
    public LogFilterConfig always() {
        actionDescription.setLogOption(LogOption.ALWAYS);

        return this;
    }

    @Override
    public LogFilterConfig onError() {
        actionDescription.setLogOption(LogOption.ON_ERROR);

        return this;
    }

    @Override
    public void filterBy(Class<? extends LogFilter> filterClass) {
        module.bind(LogFilter.class).to(filterClass).in(Scope.INJECTION_SCOPE);
    }
}
