/*
 * Serves the detail view of one REST module, located by the moduleId path parameter. get resolves
 * the module's injector through RESTServiceFramework and reads its RESTServiceDescription. It
 * copies the id, description, module class, URI mappings and security settings into a
 * RESTModuleView and returns that as a bean. The view's URL fields are left unset here.
 */
package com.melsatro.bo.webconnect.core.rest.web;

import com.melsatro.bo.webconnect.core.inject.Inject;
import com.melsatro.bo.webconnect.core.inject.Injector;
import com.melsatro.bo.webconnect.core.platform.ActionId;
import com.melsatro.bo.webconnect.core.rest.Controller;
import com.melsatro.bo.webconnect.core.rest.PathParam;
import com.melsatro.bo.webconnect.core.rest.RESTServiceDescription;
import com.melsatro.bo.webconnect.core.rest.RESTServiceFramework;
import com.melsatro.bo.webconnect.core.rest.URIMapping;
import com.melsatro.bo.webconnect.core.rest.exception.ResourceNotFoundException;
import com.melsatro.bo.webconnect.core.rest.result.Result;
import com.melsatro.bo.webconnect.core.rest.security.SecurityDescription;

import java.util.ArrayList;
import java.util.List;

public class RESTModuleController extends Controller {
	private RESTServiceFramework restServiceFramework;
	private String moduleId;

	@Override
	public Result get() throws Exception {
		Injector moduleInjector = restServiceFramework.findModuleInjector(new ActionId(moduleId));
		// An unknown id produces ResourceNotFoundException before any lookup on the injector.
		if (moduleInjector == null) {
			throw new ResourceNotFoundException("module not found, moduleId=" + moduleId);
		}
		RESTServiceDescription description = moduleInjector.getInstance(RESTServiceDescription.class);

		RESTModuleView view = new RESTModuleView();
		view.setModuleId(String.valueOf(description.moduleId));
		view.setDescription(description.description.value());
		view.setModuleClass(description.moduleClass.value());
		view.setURIMappings(createMappingViews(description.uriMappings));
		view.setSecurity(createSecurityView(description.securityDescription));

		return bean(view);
	}

	private RESTModuleSecurityView createSecurityView(SecurityDescription securityDescription) {
		RESTModuleSecurityView view = new RESTModuleSecurityView();
		view.setAuthenticateByClientKey(securityDescription.authenticateByClientKey.value());
		// The external-calls flag is stored as the result of comparing the setting with true,
		// while the client-key flag is copied as its raw value.
		view.setAllowExternalIncomingCalls(securityDescription.allowExternalIncomingCalls.valueEquals(true));
		return view;
	}

	private List<URIMappingView> createMappingViews(List<URIMapping> mappings) {
		// Presized to the mapping count. The views keep the mapping order, so the output lists
		// URIs in the order they were bound.
		List<URIMappingView> views = new ArrayList<>(mappings.size());
		for (URIMapping mapping : mappings) {
			URIMappingView view = new URIMappingView();
			view.setURIPattern(mapping.uriPattern);
			view.setControllerClass(mapping.controllerClass);
			views.add(view);
		}
		return views;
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
