/*
 * Returns one module's RESTServiceStatistic, found through the moduleId path parameter, as the
 * response bean.
 */
package com.melsatro.bo.webconnect.core.rest.web;

import com.melsatro.bo.webconnect.core.inject.Inject;
import com.melsatro.bo.webconnect.core.inject.Injector;
import com.melsatro.bo.webconnect.core.platform.ActionId;
import com.melsatro.bo.webconnect.core.rest.Controller;
import com.melsatro.bo.webconnect.core.rest.PathParam;
import com.melsatro.bo.webconnect.core.rest.RESTServiceFramework;
import com.melsatro.bo.webconnect.core.rest.exception.ResourceNotFoundException;
import com.melsatro.bo.webconnect.core.rest.result.Result;
import com.melsatro.bo.webconnect.core.rest.statistic.RESTServiceStatistic;

public class RESTModuleStatisticController extends Controller {
	private RESTServiceFramework restServiceFramework;
	private String moduleId;

	@Override
	public Result get() throws Exception {
		Injector injector = restServiceFramework.findModuleInjector(new ActionId(moduleId));
		// A module id with no injector is reported as ResourceNotFoundException, the same way
		// RESTModuleController reports it.
		if (injector == null) {
			throw new ResourceNotFoundException("module not found, moduleId=" + moduleId);
		}
		// The statistic object is serialized as it is, with its own JAXB annotations defining the
		// output; its serviceDescription is transient and so is not included.
		RESTServiceStatistic statistic = injector.getInstance(RESTServiceStatistic.class);
		return bean(statistic);
	}

	@Inject
	public void setModuleId(@PathParam(name = "moduleId") String moduleId) {
		this.moduleId = moduleId;
	}

	@Inject
	public void setRESTServiceFramework(RESTServiceFramework restServiceFramework) {
		this.restServiceFramework = restServiceFramework;
	}
}
