/*
 * Collects a web service's logging choices. always or onError stores the log option in the shared
 * ServiceDescription and returns the filter step. filterBy then binds the chosen LogFilter in the
 * owning module with web service request scope. If neither option is set, WebServiceModule falls
 * back to ON_ERROR when it binds the description.
 */
package com.melsatro.bo.webconnect.core.webservice.server.module;

import com.melsatro.bo.webconnect.core.log.LogFilter;
import com.melsatro.bo.webconnect.core.platform.log.LogFilterConfig;
import com.melsatro.bo.webconnect.core.platform.log.LogLevelConfig;
import com.melsatro.bo.webconnect.core.platform.log.LogOption;
import com.melsatro.bo.webconnect.core.webservice.server.ServiceDescription;
import com.melsatro.bo.webconnect.core.webservice.server.WebServiceConstants;

public class LogConfigBuilder implements LogLevelConfig, LogFilterConfig {

	private final ServiceDescription serviceDescription;
	private final WebServiceModule module;

	public LogConfigBuilder(ServiceDescription serviceDescription, WebServiceModule module) {
		this.serviceDescription = serviceDescription;
		this.module = module;
	}

	public LogFilterConfig always() {
		serviceDescription.setLogOption(LogOption.ALWAYS);
		return this;
	}

	public LogFilterConfig onError() {
		serviceDescription.setLogOption(LogOption.ON_ERROR);
		return this;
	}

	public void filterBy(Class<? extends LogFilter> filterClass) {
		module.bind(LogFilter.class).to(filterClass).in(WebServiceConstants.WEB_SERVICE_REQUEST_SCOPE);
	}
}
