// Stand-in for com.melsatro.memcached.client.EHISpyMemcachedClient of the in-house memcached client
// (not available from any registry): hands on to spymemcached.
package com.melsatro.memcached.client;

import net.spy.memcached.MemcachedClient;

public final class EHISpyMemcachedClient {

    private final MemcachedClient client;

    public EHISpyMemcachedClient(MemcachedClient client) {
        this.client = client;
    }

    public Object get(Key key) {
        return client.get(key.toString());
    }

    /**
     * Stores asynchronously, as spymemcached does; values go through Java serialization.
     */
    public void set(Key key, int expirySeconds, Object value) {
        client.set(key.toString(), expirySeconds, value);
    }
}
