/*
 * Last step of the security chain: chooses the class that supplies client keys.
 */
package com.melsatro.bo.webconnect.core.rest.module;

import com.melsatro.bo.webconnect.core.rest.security.ClientKeyRepository;

public interface ClientAuthenticationConfig {
    void loadClientKeyBy(Class<? extends ClientKeyRepository> repositoryClass) ;
}
