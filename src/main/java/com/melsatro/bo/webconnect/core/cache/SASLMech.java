/*
 * Type of the memcached.sasl.mech setting that AuthDescriptorBuilder switches on.
 */
package com.melsatro.bo.webconnect.core.cache;

public enum SASLMech {
    PLAIN,
    LOGIN
}
