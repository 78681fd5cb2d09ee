/*
 * Security builder used when local key-store-only mode is off; it keeps all of the base behaviour
 * unchanged.
 */
package com.melsatro.bo.webconnect.core.webservice.server.module;

import com.melsatro.bo.webconnect.core.webservice.server.security.SecurityDescription;

public class DefaultSecurityBuilder extends AbstractSecurityBuilder {

	public DefaultSecurityBuilder(WebServiceModule module, SecurityDescription securityDescription) {
		super(module, securityDescription);
	}
}
