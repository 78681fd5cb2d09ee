/*
 * Records a web service's security setup. Each fluent call either adds an inbound action or
 * setting to the shared SecurityDescription, or binds a provider, policy or certificate repository
 * in the owning WebServiceModule. The class implements every step interface, so each method
 * returns this typed as the next step, which limits what a caller can chain next. The
 * providedAuthentication flag links the steps: requirePermission passes only after a user-name or
 * signature step has run on the same builder.
 */
package com.melsatro.bo.webconnect.core.webservice.server.module;

import com.melsatro.bo.webconnect.core.platform.security.access.AuthorizationProvider;
import com.melsatro.bo.webconnect.core.platform.security.access.Permission;
import com.melsatro.bo.webconnect.core.util.AssertUtils;
import com.melsatro.bo.webconnect.core.util.ClasspathResource;
import com.melsatro.bo.webconnect.core.util.TimeLength;
import com.melsatro.bo.webconnect.core.webservice.server.security.SecurityAction;
import com.melsatro.bo.webconnect.core.webservice.server.security.SecurityDescription;
import com.melsatro.bo.webconnect.core.webservice.server.security.policy.ClientSecurityActionPolicy;
import com.melsatro.bo.webconnect.core.webservice.server.security.policy.MatchActionPolicy;
import com.melsatro.bo.webconnect.core.webservice.server.security.policy.PasswordOrSignaturePolicy;
import com.melsatro.bo.webconnect.core.webservice.server.security.signature.KeyStoreTrustedCertificateRepository;
import com.melsatro.bo.webconnect.core.webservice.server.security.signature.TrustedCertificateRepository;
import com.melsatro.bo.webconnect.core.webservice.server.security.username.AuthenticationProvider;

public abstract class AbstractSecurityBuilder implements UserNameTokenBuilder, ClientSignatureTokenBuilder, SecurityActionBuilder,
		AuthorizationProviderBuilder, TimestampBuilder {

	private final SecurityDescription securityDescription;
	/**
	 * Owning module; every binding and property set by this builder goes into its configuration.
	 */
	final WebServiceModule module;

	/**
	 * Set by processClientUserNameToken or processClientSignature and never cleared;
	 * requirePermission fails while it is still false.
	 */
	boolean providedAuthentication;

	public AbstractSecurityBuilder(WebServiceModule module, SecurityDescription securityDescription) {
		this.module = module;
		this.securityDescription = securityDescription;

		// Default client action policy; acceptClientUserPasswordOrSignature binds the same
		// interface again, to PasswordOrSignaturePolicy.
		module.bind(ClientSecurityActionPolicy.class).to(MatchActionPolicy.class);
	}

	public TimestampBuilder requireTimestampToken() {
		securityDescription.inboundSecurityActions.add(SecurityAction.TIMESTAMP);
		return this;
	}

	public void acceptCreatedTimeWithin(TimeLength range) {
		AssertUtils.assertNotNull(range, "range cannot be null");
		// Reached through the step returned by requireTimestampToken, so the range is set together
		// with the TIMESTAMP action.
		securityDescription.timestampCreatedTimeAcceptanceRange.set(range);
	}

	public UserNameTokenBuilder processClientUserNameToken() {
		securityDescription.inboundSecurityActions.add(SecurityAction.USER_NAME);
		providedAuthentication = true;
		return this;
	}

	public ClientSignatureTokenBuilder processClientSignature() {
		securityDescription.inboundSecurityActions.add(SecurityAction.SIGNATURE);
		providedAuthentication = true;
		return this;
	}

	public SecurityActionBuilder acceptClientUserPasswordOrSignature() {
		module.bind(ClientSecurityActionPolicy.class).to(PasswordOrSignaturePolicy.class);
		return this;
	}

	public AuthorizationProviderBuilder requirePermission(Permission permission) {
		// Order matters. For example, security().requirePermission(p) on its own fails here. If
		// security().processClientSignature() runs first, a later security().requirePermission(p)
		// passes, because security() returns the same builder and the flag is still set.
		AssertUtils.assertTrue(
				providedAuthentication,
				"authentication is required for authorization, please add authentication to " + module.getClass().getName());
		AssertUtils.assertNotNull(permission, "permission cannot be null");
		AssertUtils.assertHasText(permission.getName(), "permissionName cannot be empty");

		securityDescription.requiredPermission.set(permission);
		return this;
	}

	public void authorizedBy(
			Class<? extends AuthorizationProvider> authorizationProviderClass) {
		module.bind(AuthorizationProvider.class).to(authorizationProviderClass);
	}

	public void authenticatedBy(
			Class<? extends AuthenticationProvider> authenticationProviderClass) {
		module.bind(AuthenticationProvider.class).to(authenticationProviderClass);
	}

	public void loadTrustedCertificateFromKeyStore(ClasspathResource keyStore) {
		// The key store location is passed as a module property for
		// KeyStoreTrustedCertificateRepository to read. That repository is bound as a singleton,
		// unlike the class given to loadTrustedCertificateBy.
		module.setProperty(KeyStoreTrustedCertificateRepository.KEY_STORE_CLASSPATH_PROPERTY, keyStore);
		module.bind(TrustedCertificateRepository.class).to(KeyStoreTrustedCertificateRepository.class).asSingleton();
	}

	public void loadTrustedCertificateBy(Class<? extends TrustedCertificateRepository> repositoryClass) {
		module.bind(TrustedCertificateRepository.class).to(repositoryClass);
	}


	public SecurityActionBuilder allowExternalIncomingCalls() {
		securityDescription.allowExternalIncomingCalls.set(Boolean.TRUE);
		return this;
	}

	@Override
	public void enableAuthCache() {
		securityDescription.useAuthCache.set(Boolean.TRUE);
	}

}
