/*
 * Keys for the context parameters naming the application id and JNDI datasource, and for the
 * context attributes holding the service interface map and list.
 */
package com.melsatro.bo.webconnect.core.web.service;

/**
 * Constants related to Web Service-REST mapping
 */
public class ServiceConstant {

	public static final String CONTEXT_PARAM_APP_ID = "applicationId";

	public static final String CONTEXT_PARAM_DATASOURCE_JNDI = "JNDIDatasource";
	
	public static final String CONTEXT_ATTRIBUTE_SERVICE_MAP = "EHI_SERVICE_INTERFACE_MAP";

	public static final String CONTEXT_ATTRIBUTE_SERVICE_LIST = "EHI_SERVICE_INTERFACE_LIST";

}
