/*
 * Looks up client keys by id; callers treat null as not found.
 */
package com.melsatro.bo.webconnect.core.rest.security;

/**
 * Client key repository
 */
public interface ClientKeyRepository {

    public ClientKey findClientKey(String clientKeyId);
}
