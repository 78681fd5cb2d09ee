// Stand-in for com.rsa.kmc.KMException of the RSA Key Manager client (not available from any registry).
package com.rsa.kmc;

public class KMException extends Exception {

    public KMException(String message) {
        super(message);
    }

    public KMException(String message, Throwable cause) {
        super(message, cause);
    }
}
