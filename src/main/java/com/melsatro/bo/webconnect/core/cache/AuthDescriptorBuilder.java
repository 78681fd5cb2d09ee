/*
 * Builds the spymemcached AuthDescriptor for a memcached client from a SASLDescriptor. The
 * configured password is decrypted with TripleDESUtils and handed, with the username, to a
 * PlainCallbackHandler.
 */
package com.melsatro.bo.webconnect.core.cache;

import com.melsatro.bo.webconnect.core.util.TripleDESUtils;

import net.spy.memcached.auth.AuthDescriptor;
import net.spy.memcached.auth.PlainCallbackHandler;

public class AuthDescriptorBuilder {
    public static AuthDescriptor builAuthDescriptor(SASLDescriptor saslDescriptor) throws Exception {
        // Switching on a null enum throws NullPointerException, so a SASLDescriptor whose
        // mechanism property was not set fails here.
        switch (saslDescriptor.getSaslMech()) {
            case PLAIN:
                return new AuthDescriptor(
                        new String[]{SASLMech.PLAIN.name()},
                        new PlainCallbackHandler(
                                saslDescriptor.getUsername(),
                                TripleDESUtils.decrypt(saslDescriptor.getPassword()))
                );
            // This branch builds the same PLAIN descriptor as the PLAIN case, so LOGIN gets PLAIN
            // authentication too.
            default:
                return new AuthDescriptor(
                        new String[]{SASLMech.PLAIN.name()},
                        new PlainCallbackHandler(
                                saslDescriptor.getUsername(),
                                TripleDESUtils.decrypt(saslDescriptor.getPassword()))
                );
        }
    }
}
