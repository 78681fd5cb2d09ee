// Stand-in for com.melsatro.memcached.client.Key of the in-house memcached client (not available from any registry).
package com.melsatro.memcached.client;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A memcached key: namespace, value type and the SHA-256 hex of the caller's key, so it holds no spaces or
 * control characters and stays well under 250 bytes whatever the caller's key (e.g. a certificate DN) is.
 */
public final class Key {

    private final String value;

    public Key(String namespace, String key, Class<?> valueType) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder(namespace).append(':').append(valueType.getName()).append(':');
            for (byte b : hash) {
                builder.append(String.format("%02x", b & 0xff));
            }
            value = builder.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The key as sent to memcached.
     */
    @Override
    public String toString() {
        return value;
    }
}
