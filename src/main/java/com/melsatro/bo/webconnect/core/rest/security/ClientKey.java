/*
 * Immutable pairing of the user a client key acts for with its secret access key, held as the
 * Base64 text that signature validation decodes.
 */
package com.melsatro.bo.webconnect.core.rest.security;

import com.melsatro.bo.webconnect.core.platform.security.UserId;

/**
 * Web-service client key
 */
public class ClientKey {

    private final UserId userId;
    private final String secretAccessKey;

    public ClientKey(UserId userId, String secretAccessKey) {
        this.userId = userId;
        this.secretAccessKey = secretAccessKey;
    }

    public UserId getUserId() {
        return userId;
    }

    public String getSecretAccessKey() {
        return secretAccessKey;
    }

}
