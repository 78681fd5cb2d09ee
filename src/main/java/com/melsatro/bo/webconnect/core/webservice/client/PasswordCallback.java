/*
 * Gives WSS4J a fixed password. Each WSPasswordCallback in the array gets the same password,
 * whatever identifier it carries, and any other callback type stops the whole call with
 * UnsupportedCallbackException.
 */
package com.melsatro.bo.webconnect.core.webservice.client;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.apache.wss4j.common.ext.WSPasswordCallback;

/**
 * Hands WSS4J the one configured password, for the username token or the signing key.
 */
public class PasswordCallback implements CallbackHandler {

    private final String password;

    public PasswordCallback(String password) {
        this.password = password;
    }

    @Override
    public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
        for (Callback callback : callbacks) {
            // Callbacks that come before an unsupported one have already been filled in when the
            // exception is thrown.
            if (callback instanceof WSPasswordCallback) {
                ((WSPasswordCallback) callback).setPassword(password);
            } else {
                throw new UnsupportedCallbackException(callback);
            }
        }
    }
}
