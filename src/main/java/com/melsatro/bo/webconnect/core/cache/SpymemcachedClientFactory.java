package com.melsatro.bo.webconnect.core.cache;

import com.melsatro.bo.webconnect.core.inject.Inject;
import com.melsatro.bo.webconnect.core.inject.property.Property;
import com.melsatro.bo.webconnect.core.util.AssertUtils;
import com.melsatro.bo.webconnect.core.util.RuntimeIOException;
import com.melsatro.bo.webconnect.core.util.StringUtils;
import com.melsatro.bo.webconnect.core.util.TimeLength;
import com.melsatro.memcached.client.EHISpyMemcachedClient;

import net.spy.memcached.AddrUtil;
import net.spy.memcached.ConnectionFactoryBuilder;
import net.spy.memcached.MemcachedClient;

import java.io.IOException;

/**
 * Creates the one memcached client of the application on first use. Bound as a singleton and
 * created at startup even when memcached is not used, so nothing connects before
 * getSingletonClient is called.
 */
public class SpymemcachedClientFactory {
    static final String PROPERTY_KEY_SERVERS = "memcached.servers";
    static final String PROPERTY_KEY_TIME_OUT = "memcached.timeOut";

    private SASLDescriptor saslDescriptor;
    private String servers;
    private TimeLength timeOut;
    private EHISpyMemcachedClient client;

    public synchronized EHISpyMemcachedClient getSingletonClient() {
        if (client == null) {
            client = new EHISpyMemcachedClient(createMemcachedClient());
        }
        return client;
    }

    MemcachedClient createMemcachedClient() {
        AssertUtils.assertHasText(servers, PROPERTY_KEY_SERVERS + " is required to use memcached");
        ConnectionFactoryBuilder builder = new ConnectionFactoryBuilder();
        if (timeOut != null) {
            builder.setOpTimeout(timeOut.toMilliseconds());
        }
        // SASL needs the binary protocol; without a user the default text protocol is kept.
        if (StringUtils.hasText(saslDescriptor.getUsername())) {
            builder.setProtocol(ConnectionFactoryBuilder.Protocol.BINARY);
            try {
                builder.setAuthDescriptor(AuthDescriptorBuilder.builAuthDescriptor(saslDescriptor));
            } catch (Exception e) {
                throw new IllegalStateException("failed to build memcached SASL descriptor", e);
            }
        }
        try {
            // Servers are "host:port" entries separated by spaces or commas.
            return new MemcachedClient(builder.build(), AddrUtil.getAddresses(servers));
        } catch (IOException e) {
            throw new RuntimeIOException(e);
        }
    }

    @Inject
    public void setSASLDescriptor(SASLDescriptor saslDescriptor) {
        this.saslDescriptor = saslDescriptor;
    }

    @Inject
    public void setServers(@Property(value = PROPERTY_KEY_SERVERS, optional = true) String servers) {
        this.servers = servers;
    }

    @Inject
    public void setTimeOut(@Property(value = PROPERTY_KEY_TIME_OUT, optional = true) TimeLength timeOut) {
        this.timeOut = timeOut;
    }
}
