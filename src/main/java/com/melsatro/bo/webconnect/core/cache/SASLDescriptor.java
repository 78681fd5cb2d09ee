/*
 * Holds the memcached SASL settings, filled by the injection framework through the @Inject
 * setters. Each property is optional, so any field may stay null, and AuthDescriptorBuilder reads
 * the fields through the getters.
 */
package com.melsatro.bo.webconnect.core.cache;

import com.melsatro.bo.webconnect.core.inject.Inject;
import com.melsatro.bo.webconnect.core.inject.property.Property;

public class SASLDescriptor {
    private SASLMech saslMech;
    private String username;
    private String password;
    public SASLMech getSaslMech() {
        return saslMech;
    }
    public String getUsername() {
        return username;
    }
    /**
     * The value is returned as configured; AuthDescriptorBuilder decrypts it with TripleDESUtils,
     * so the property holds the encrypted form.
     */
    public String getPassword() {
        return password;
    }

    @Inject
    public void setUsername(@Property(value = "memcached.sasl.plain.username",
            optional = true) String username) {
        this.username = username;
    }

    @Inject
    public void setPassword(@Property(value = "memcached.sasl.plain.password",
            optional = true) String password) {
        this.password = password;
    }

    @Inject
    public void setSaslMech(@Property(
            value = "memcached.sasl.mech",
            optional = true) SASLMech saslMech) {
        this.saslMech = saslMech;
    }
}
