/*
 * Security chain's first step: authorize clients or allow external calls.
 */
package com.melsatro.bo.webconnect.core.rest.module;

public interface SecurityActionConfig {
    ClientAuthenticationConfig authorizeClient();
    ClientAuthenticationConfig allowExternalIncomingCalls();
}
