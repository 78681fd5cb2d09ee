/*
 * Follow-up step after enabling user-name tokens: picks the AuthenticationProvider class that the
 * module binds.
 */
package com.melsatro.bo.webconnect.core.webservice.server.module;

import com.melsatro.bo.webconnect.core.webservice.server.security.username.AuthenticationProvider;

public interface UserNameTokenBuilder {
	
	void authenticatedBy(Class<? extends AuthenticationProvider> authenticationProviderClass);
}
