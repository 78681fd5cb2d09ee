// Stand-in for com.ingrian.security.nae.NAESecretKey of the SafeNet KeySecure client (not available from any registry).
package com.ingrian.security.nae;

import javax.crypto.SecretKey;

public final class NAESecretKey implements SecretKey {

    private static final long serialVersionUID = 1L;

    private final SecretKey key;

    NAESecretKey(SecretKey key) {
        this.key = key;
    }

    @Override
    public String getAlgorithm() {
        return key.getAlgorithm();
    }

    @Override
    public String getFormat() {
        return key.getFormat();
    }

    @Override
    public byte[] getEncoded() {
        return key.getEncoded();
    }
}
