/*
 * Carries a module's two security flags as a nested JAXB element of RESTModuleView;
 * RESTModuleController.createSecurityView fills it.
 */
package com.melsatro.bo.webconnect.core.rest.web;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
public class RESTModuleSecurityView {
	@XmlElement(name = "authenticate_by_client_key")
	private Boolean authenticateByClientKey;

	@XmlElement(name = "allow_external_incoming_calls")
	private Boolean allowExternalIncomingCalls;

	public Boolean getAuthenticateByClientKey() {
		return authenticateByClientKey;
	}

	public void setAuthenticateByClientKey(Boolean authenticateByClientKey) {
		this.authenticateByClientKey = authenticateByClientKey;
	}

	public Boolean getAllowExternalIncomingCalls() {
		return allowExternalIncomingCalls;
	}

	public void setAllowExternalIncomingCalls(Boolean allowExternalIncomingCalls) {
		this.allowExternalIncomingCalls = allowExternalIncomingCalls;
	}
}
