/*
 * Follow-up step after requiring a permission: picks the AuthorizationProvider class that the
 * module binds.
 */
package com.melsatro.bo.webconnect.core.webservice.server.module;

import com.melsatro.bo.webconnect.core.platform.security.access.AuthorizationProvider;

public interface AuthorizationProviderBuilder {

	void authorizedBy(Class<? extends AuthorizationProvider> authorizationProviderClass);
}
