// Stand-in for com.ingrian.security.nae.NAEKey of the SafeNet KeySecure client (not available from any registry).
package com.ingrian.security.nae;

public final class NAEKey {

    private NAEKey() {
    }

    public static NAESecretKey getSecretKey(String keyName, NAESession session) {
        return new NAESecretKey(session.secretKey(keyName));
    }
}
