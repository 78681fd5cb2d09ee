/*
 * Lists every module registered with RESTServiceFramework as a summary RESTModuleView and collects
 * the views into a RESTModulesView. Each summary holds the module's id, its description and links
 * to its detail and statistic endpoints.
 */
package com.melsatro.bo.webconnect.core.rest.web;

import com.melsatro.bo.webconnect.core.inject.Inject;
import com.melsatro.bo.webconnect.core.platform.ActionId;
import com.melsatro.bo.webconnect.core.rest.Controller;
import com.melsatro.bo.webconnect.core.rest.RESTServiceDescription;
import com.melsatro.bo.webconnect.core.rest.RESTServiceFramework;
import com.melsatro.bo.webconnect.core.rest.result.Result;

public class RESTModulesController extends Controller {
	private RESTServiceFramework restServiceFramework;
	private RESTServiceURLPattern serviceURLPattern;

	@Override
	public Result get() throws Exception {
		RESTModulesView views = new RESTModulesView();

		for (RESTServiceDescription serviceDescription : restServiceFramework.serviceDescriptions()) {
			RESTModuleView view = new RESTModuleView();
			// The same ActionId feeds the displayed id and both URLs, so the links follow the
			// paths bound in RESTServiceManagementModule.
			ActionId moduleId = serviceDescription.moduleId.value();
			view.setModuleId(String.valueOf(moduleId));
			view.setDescription(serviceDescription.description.value());
			view.setModuleURL(serviceURLPattern.getModuleURL(moduleId));
			view.setStatisticURL(serviceURLPattern.getStatisticURL(moduleId));

			views.addModule(view);
		}
		return bean(views);
	}

	@Inject
	public void setRESTServiceFramework(RESTServiceFramework restServiceFramework) {
		this.restServiceFramework = restServiceFramework;
	}

	@Inject
	public void setServiceURLPattern(RESTServiceURLPattern serviceURLPattern) {
		this.serviceURLPattern = serviceURLPattern;
	}
}
