/*
 * Builds the absolute links to a module's detail and statistic endpoints from the
 * action.appURL.prefix property.
 */
package com.melsatro.bo.webconnect.core.rest.web;

import com.melsatro.bo.webconnect.core.inject.Inject;
import com.melsatro.bo.webconnect.core.inject.property.Property;
import com.melsatro.bo.webconnect.core.platform.ActionId;

public class RESTServiceURLPattern {
	private String appURLPrefix;

	public String getModuleURL(ActionId moduleId) {
		// For the prefix /app and an id whose string form is orders, this gives
		// /app/rest-module/orders. A null prefix is printed as the text null.
		return String.format("%s/rest-module/%s", appURLPrefix, moduleId);
	}

	public String getStatisticURL(ActionId moduleId) {
		return String.format("%s/rest-module/%s/statistic", appURLPrefix,
				moduleId);
	}

	@Inject
	public void setAppURLPrefix(@Property("action.appURL.prefix") String appURLPrefix) {
		this.appURLPrefix = appURLPrefix;
	}
}
