/*
 * Implements the security chain reached through RESTServiceModule.security(). Creating the builder
 * already makes the module bind a request-scoped Authentication and add the external client IP
 * filter interceptor. The chained calls then add or remove interceptors on the module and record
 * flags in the shared SecurityDescription. The last call binds the client key repository.
 */
package com.melsatro.bo.webconnect.core.rest.module;

import com.melsatro.bo.webconnect.core.platform.security.Authentication;
import com.melsatro.bo.webconnect.core.rest.RESTServiceConstants;
import com.melsatro.bo.webconnect.core.rest.security.ClientAuthorizationInterceptor;
import com.melsatro.bo.webconnect.core.rest.security.ClientKeyRepository;
import com.melsatro.bo.webconnect.core.rest.security.ExternalClientIpFilterInterceptor;
import com.melsatro.bo.webconnect.core.rest.security.SecurityDescription;

public class SecurityBuilder implements SecurityActionConfig, ClientAuthenticationConfig {
    private final RESTServiceModule module;
    private final SecurityDescription securityDescription;

    public SecurityBuilder(RESTServiceModule module, SecurityDescription securityDescription) {
        this.module = module;
        this.securityDescription = securityDescription;

        module.bind(Authentication.class).in(RESTServiceConstants.HTTP_REQUEST_SCOPE);

        // Restricting external callers is the default; only allowExternalIncomingCalls undoes it.
        module.addInterceptor(ExternalClientIpFilterInterceptor.class);
    }

    @Override
    public ClientAuthenticationConfig allowExternalIncomingCalls() {
        // Removes every copy of the filter added so far, and the flag records the choice in the
        // description.
        module.removeInterceptor(ExternalClientIpFilterInterceptor.class);

        securityDescription.allowExternalIncomingCalls.set(true);
        return this;
    }

    @Override
    public ClientAuthenticationConfig authorizeClient() {
        // Each call appends another ClientAuthorizationInterceptor, because addInterceptor keeps
        // duplicates.
        module.addInterceptor(ClientAuthorizationInterceptor.class);

        securityDescription.authenticateByClientKey.set(true);
        return this;
    }


    @Override
    public void loadClientKeyBy(Class<? extends ClientKeyRepository> repositoryClass) {
        // The chosen class supplies ClientKeyRepository wherever it is injected; the chain ends
        // here and returns nothing.
        module.bind(ClientKeyRepository.class).to(repositoryClass);
    }
}
