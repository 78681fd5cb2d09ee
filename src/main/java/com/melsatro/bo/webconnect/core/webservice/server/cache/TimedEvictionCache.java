/*
 * Wraps a Guava cache that evicts entries once it reaches a size limit and once an entry has been
 * in the cache for a set time since it was written. Both limits come from optional injected
 * properties. The injector sets them before the @PostConstruct init fills in defaults and builds
 * the cache, so get must not be called before init has run.
 */
package com.melsatro.bo.webconnect.core.webservice.server.cache;

import com.melsatro.bo.webconnect.core.inject.Inject;
import com.melsatro.bo.webconnect.core.inject.property.Property;
import com.melsatro.bo.webconnect.core.webservice.server.WebServiceConstants;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

public class TimedEvictionCache {

    private Cache cache;
    private Long maxSize;
    private Long expireAfterWriteSeconds;

    @PostConstruct
    public void init() {
        // If the property is absent, the cache keeps about 200 entries before Guava starts
        // evicting.
        maxSize = maxSize == null ? 200L : maxSize;
        // If the property is absent, the expiry falls back to the shared web-service auth cache
        // constant, counted in seconds.
        expireAfterWriteSeconds = expireAfterWriteSeconds == null ? WebServiceConstants.WEB_SERVICE_AUTH_CACHE_EXPIRE :
                expireAfterWriteSeconds;
        cache = CacheBuilder.newBuilder().maximumSize(maxSize).expireAfterWrite(expireAfterWriteSeconds, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Returns the cached value for the key, or runs the callable to load the value and store it. A
     * checked exception from the callable reaches the caller wrapped in ExecutionException. A null
     * result makes Guava throw instead of caching it. The cast to T is unchecked, so the caller's
     * type must match what was stored under that key.
     */
    public <T> T get(String key, Callable<T> callable) throws ExecutionException {
       return (T)cache.get(key, callable);
    }

    public Long getMaxSize() {
        return maxSize;
    }

    public Long getExpireAfterWriteSeconds() {
        return expireAfterWriteSeconds;
    }

    @Inject
    public void setMaxSize(@Property(value = "soap.auth.cache.maxSize", optional = true) Long maxSize) {
        this.maxSize = maxSize;
    }
    @Inject
    public void setExpireAfterWriteSeconds(@Property(value = "soap.auth.cache.expireAfterWriteSeconds", optional = true)
                                                       Long expireAfterWriteSeconds) {
        this.expireAfterWriteSeconds = expireAfterWriteSeconds;
    }
}
