/*
 * Registers the action management REST endpoints under the module id action-management-services.
 * The {actionId} segment in each path is what the controllers receive through their @PathParam
 * setters. Logging goes to the console with the on-error option.
 */
package com.melsatro.bo.webconnect.core.action.web;

import com.melsatro.bo.webconnect.core.rest.module.RESTServiceModule;

/**
 * The management module to provide action management services
 */
public class ActionManagementModule extends RESTServiceModule {
    @Override
    protected void configureRESTService() {
        moduleId("action-management-services");

        log().toConsole().onError();
        bindURI("/actions", ActionsController.class);
        bindURI("/action/{actionId}", ActionController.class);
        bindURI("/actions/triggers", ActionTriggersController.class);
        bindURI("/action/{actionId}/trigger", ActionTriggerController.class);
        bindURI("/action/{actionId}/statistic", ActionStatisticController.class);
    }
}
