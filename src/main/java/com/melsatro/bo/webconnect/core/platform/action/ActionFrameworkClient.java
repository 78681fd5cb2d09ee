/*
 * Triggers an action asynchronously after stamping the caller's property context with data from
 * the injected ExecutionContext. The stamps are the execution id, remote address and executor. All
 * three setters must have run before triggerAction, which then hands the stamped context to
 * ActionFramework.executeAsync. The caller's context object is changed in place.
 */
package com.melsatro.bo.webconnect.core.platform.action;

import com.melsatro.bo.webconnect.core.action.ActionConstants;
import com.melsatro.bo.webconnect.core.action.ActionFramework;
import com.melsatro.bo.webconnect.core.inject.Inject;
import com.melsatro.bo.webconnect.core.log.Logger;
import com.melsatro.bo.webconnect.core.platform.ActionId;
import com.melsatro.bo.webconnect.core.platform.Constants;
import com.melsatro.bo.webconnect.core.platform.context.ExecutionContext;
import com.melsatro.bo.webconnect.core.property.PropertyContext;
import com.melsatro.bo.webconnect.core.util.StringUtils;

/**
 * action framework client for asynchronously trigger actions
 */
public class ActionFrameworkClient {
    private ActionFramework actionFramework;
    private ExecutionContext executionContext;
    private Logger logger;

    /**
     * asynchronously trigger an action
     * @param actionId
     * @param propertyContext
     */
    public void triggerAction(ActionId actionId, PropertyContext propertyContext) {
        logger.log(ActionFrameworkClient.class, "trigger action, actionId=" + actionId);
        // Must precede executeAsync so the triggered action carries the current execution id
        // unless the caller supplied its own.
        linkExecutionIdIfNotSpecified(propertyContext);
        //mark who is executing the action
        propertyContext.put(ActionConstants.CONTEXT_REMOTE_ADDRESS, executionContext.getRemoteAddress());
        // Unlike the execution id, remote address and executor overwrite any values the caller
        // already put in the context.
        propertyContext.put(ActionConstants.CONTEXT_EXECUTED_BY_SERVICE, executionContext.getExecutor());
        actionFramework.executeAsync(actionId, propertyContext);
    }

    void linkExecutionIdIfNotSpecified(PropertyContext propertyContext) {
        //use the current execution id unless the context already carries one
        String executionId = propertyContext.get(Constants.CONTEXT_EXECUTION_ID);
        // A null or blank id counts as unspecified; for example, an id of "  " is replaced by the
        // current execution's id.
        if (!StringUtils.hasText(executionId)) {
            propertyContext.put(Constants.CONTEXT_EXECUTION_ID, this.executionContext.getExecutionId());
        }
    }

    /**
     * The three setters are filled by injection, and each one's field is dereferenced in
     * triggerAction.
     */
    @Inject
    public void setActionFramework(ActionFramework actionFramework) {
        this.actionFramework = actionFramework;
    }

    @Inject
    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    @Inject
    public void setExecutionContext(ExecutionContext executionContext) {
        this.executionContext = executionContext;
    }


}
