/*
 * Security builder for local key-store mode. The constructor fixes client signature checking
 * against the classpath key store webconnect.jks. Every step that would add another authentication
 * action, a permission, a policy or a provider is overridden to do nothing. The timestamp,
 * external-call and auth-cache steps keep the base behaviour.
 */
package com.melsatro.bo.webconnect.core.webservice.server.module;

import com.melsatro.bo.webconnect.core.platform.security.access.AuthorizationProvider;
import com.melsatro.bo.webconnect.core.platform.security.access.Permission;
import com.melsatro.bo.webconnect.core.util.ClasspathResource;
import com.melsatro.bo.webconnect.core.webservice.server.security.SecurityDescription;
import com.melsatro.bo.webconnect.core.webservice.server.security.signature.TrustedCertificateRepository;
import com.melsatro.bo.webconnect.core.webservice.server.security.username.AuthenticationProvider;

public class LocalKSAuthSecurityBuilder extends AbstractSecurityBuilder {
	
	public LocalKSAuthSecurityBuilder(WebServiceModule module, SecurityDescription securityDescription) {
		super(module, securityDescription);
		
		// Calls the base processClientSignature directly, because this class's override records
		// nothing. The base version adds SIGNATURE and sets providedAuthentication.
		super.processClientSignature().loadTrustedCertificateFromKeyStore(new ClasspathResource("webconnect.jks"));
	}
	
	@Override
	public UserNameTokenBuilder processClientUserNameToken() {
		return this;
	}
	
	@Override
	public ClientSignatureTokenBuilder processClientSignature() {
		return this;
	}
	
	@Override
	public SecurityActionBuilder acceptClientUserPasswordOrSignature() {
		return this;
	}
	
	@Override
	public AuthorizationProviderBuilder requirePermission(Permission permission) {
		return this;
	}
	
	@Override
	public void authorizedBy(Class<? extends AuthorizationProvider> authorizationProviderClass) {
		
	}
	
	@Override
	public void authenticatedBy(Class<? extends AuthenticationProvider> authenticationProviderClass) {
		
	}
	
	@Override
	public void loadTrustedCertificateBy(
			Class<? extends TrustedCertificateRepository> repositoryClass) {
		
	}
}
