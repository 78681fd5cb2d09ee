/*
 * Base for modules that publish one web service. Inside configureWebService, a subclass fills a
 * ServiceDescription through bindWebService, publish, log, security and deprecateDescription.
 * configure then validates and binds that description, together with shared statistics beans and
 * request-scoped logging, context and interceptor helpers. The description is created once per
 * module and shared by reference with the log and security builders, so their calls write straight
 * into it. configure checks the description right after configureWebService returns.
 */
package com.melsatro.bo.webconnect.core.webservice.server.module;

import com.melsatro.bo.webconnect.core.inject.Module;
import com.melsatro.bo.webconnect.core.log.Logger;
import com.melsatro.bo.webconnect.core.log.LoggerImpl;
import com.melsatro.bo.webconnect.core.platform.ActionId;
import com.melsatro.bo.webconnect.core.platform.context.ExecutionContext;
import com.melsatro.bo.webconnect.core.platform.log.ActionLogContext;
import com.melsatro.bo.webconnect.core.platform.log.ActionLogContextImpl;
import com.melsatro.bo.webconnect.core.platform.log.LogLevelConfig;
import com.melsatro.bo.webconnect.core.platform.log.LogOption;
import com.melsatro.bo.webconnect.core.platform.security.Authentication;
import com.melsatro.bo.webconnect.core.property.PropertyKey;
import com.melsatro.bo.webconnect.core.util.AssertUtils;
import com.melsatro.bo.webconnect.core.webservice.server.ServiceDescription;
import com.melsatro.bo.webconnect.core.webservice.server.WebServiceConstants;
import com.melsatro.bo.webconnect.core.webservice.server.log.ActionLogInterceptorHelper;
import com.melsatro.bo.webconnect.core.webservice.server.log.ExceptionLogInterceptorHelper;
import com.melsatro.bo.webconnect.core.webservice.server.log.LogInterceptorHelper;
import com.melsatro.bo.webconnect.core.webservice.server.mbean.ServicePerformanceStatisticMBean;
import com.melsatro.bo.webconnect.core.webservice.server.mbean.ServiceStatisticMBean;
import com.melsatro.bo.webconnect.core.webservice.server.tracking.TrackingInterceptorHelper;

public abstract class WebServiceModule extends Module {

	/**
	 * When true, security() builds a LocalKSAuthSecurityBuilder; unset or false gives the default
	 * builder.
	 */
	private static final PropertyKey<Boolean> PROPERTY_WEBSERVICE_LOCALKS_AUTH_ONLY = PropertyKey.booleanKey("webService.localks.auth.only");
	
	
	private final ServiceDescription serviceDescription;
	/**
	 * Created on the first security() call and reused after that.
	 */
	private AbstractSecurityBuilder securityBuilder;

	public WebServiceModule() {
		this.serviceDescription = new ServiceDescription();
	}

	/**
	 * Final, so every module keeps the same order: subclass configuration first, then validation
	 * and the common bindings, which rely on the description already being filled.
	 */
	@Override
	public final void configure() {
		configureWebService();

		bindServiceDescription();
		bind(ServiceStatisticMBean.class).asSingleton();
		bind(ServicePerformanceStatisticMBean.class).asSingleton();

		bind(Logger.class).to(LoggerImpl.class).in(WebServiceConstants.WEB_SERVICE_REQUEST_SCOPE);
		bind(ActionLogContext.class).to(ActionLogContextImpl.class).in(WebServiceConstants.WEB_SERVICE_REQUEST_SCOPE);
		bind(Authentication.class).in(WebServiceConstants.WEB_SERVICE_REQUEST_SCOPE);
		bind(ExecutionContext.class).in(WebServiceConstants.WEB_SERVICE_REQUEST_SCOPE);

		bind(TrackingInterceptorHelper.class).in(WebServiceConstants.WEB_SERVICE_REQUEST_SCOPE);
		bind(LogInterceptorHelper.class).in(WebServiceConstants.WEB_SERVICE_REQUEST_SCOPE);
		bind(ActionLogInterceptorHelper.class).in(WebServiceConstants.WEB_SERVICE_REQUEST_SCOPE);
		bind(ExceptionLogInterceptorHelper.class).in(WebServiceConstants.WEB_SERVICE_REQUEST_SCOPE);
	}

	private void bindServiceDescription() {
		// Default logging when the subclass never called log().always() or log().onError().
		if (serviceDescription.getLogOption() == null) {
			serviceDescription.setLogOption(LogOption.ON_ERROR);
		}

		// Configuration fails here when bindWebService or publish was never called.
		AssertUtils.assertTrue(serviceDescription.serviceClass.assigned(),
				"serviceClass was not bound, call bindWebService in configureWebService of " + this.getClass().getName());
		AssertUtils.assertTrue(serviceDescription.address.assigned(),
				"service address was not bound, call publish in configureWebService of " + this.getClass().getName());

		bind(ServiceDescription.class).toInstance(serviceDescription);
	}

	protected void bindWebService(String serviceId, Class<?> serviceClass) {
		// Binds the service class itself for injection; the string id is wrapped in an ActionId.
		bind(serviceClass);
		serviceDescription.serviceId.set(new ActionId(serviceId));
		serviceDescription.serviceClass.set(serviceClass);

		serviceDescription.serviceModuleClass.set(this.getClass());
	}

	protected void publish(String address) {
		// For example, "/orders" is stored, while "orders" fails the assertion. A null address
		// throws from startsWith before the check.
		AssertUtils.assertTrue(address.startsWith("/"), "address must start with '/'");
		serviceDescription.address.set(address);
	}


	protected LogLevelConfig log() {
		// Returns a new builder on each call, but every builder writes to the same description.
		return new LogConfigBuilder(serviceDescription, this);
	}

	protected void deprecateDescription(String deprecateDescription) {
		serviceDescription.deprecateDescription.set(deprecateDescription);
	}

	protected SecurityActionBuilder security() {
		// The property is read only on the first call, so the builder type is fixed for the
		// module. Later calls return the same instance, along with its providedAuthentication
		// state.
		if (securityBuilder == null) {
			Boolean localKSauth = findProperty(PROPERTY_WEBSERVICE_LOCALKS_AUTH_ONLY);
			if (localKSauth != null && localKSauth.booleanValue()) {
				securityBuilder = new LocalKSAuthSecurityBuilder(this, serviceDescription.securityDescription);
			} else {
				securityBuilder = new DefaultSecurityBuilder(this, serviceDescription.securityDescription);
			}
		}
		
		return securityBuilder;
	}

	protected abstract void configureWebService();

	
}
