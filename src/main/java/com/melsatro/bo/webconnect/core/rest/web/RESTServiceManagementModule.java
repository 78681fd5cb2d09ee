/*
 * Registers the management endpoints under a fixed module id: the module list, one module's detail
 * and that module's statistics. In the last two routes the {moduleId} segment supplies the
 * controllers' moduleId path parameter.
 */
package com.melsatro.bo.webconnect.core.rest.web;

import com.melsatro.bo.webconnect.core.rest.module.RESTServiceModule;

public class RESTServiceManagementModule extends RESTServiceModule {
	public static final String MODULE_ID = "rest-service-management-services";

	@Override
	protected void configureRESTService() {
		moduleId(MODULE_ID);
		log().toConsole().onError();

		bindURI("/rest-modules", RESTModulesController.class);
		bindURI("/rest-module/{moduleId}", RESTModuleController.class);
		bindURI("/rest-module/{moduleId}/statistic", RESTModuleStatisticController.class);
	}
}
