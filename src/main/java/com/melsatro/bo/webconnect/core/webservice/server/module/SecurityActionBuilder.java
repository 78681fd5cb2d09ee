/*
 * Entry step of the fluent security setup returned by WebServiceModule.security(). Each method
 * either returns a narrower step for follow-up settings or ends the chain.
 */
package com.melsatro.bo.webconnect.core.webservice.server.module;

import com.melsatro.bo.webconnect.core.platform.security.access.Permission;

public interface SecurityActionBuilder {

	TimestampBuilder requireTimestampToken();
	
	UserNameTokenBuilder processClientUserNameToken();
	
	ClientSignatureTokenBuilder processClientSignature();
	
	SecurityActionBuilder acceptClientUserPasswordOrSignature();
	
	AuthorizationProviderBuilder requirePermission(Permission permission);
	
	SecurityActionBuilder allowExternalIncomingCalls();
	
	void enableAuthCache();
}
