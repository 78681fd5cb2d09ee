/*
 * Contract for byte-array encryption and decryption, with overloads that also take a context
 * string.
 */
package com.melsatro.bo.webconnect.core.crypto;

public interface CryptoService {

    byte[] encrypt(byte[] plainMessage);

    byte[] decrypt(byte[] encryptedMessage);

    byte[] encrypt(byte[] plainMessage, String context);

    byte[] decrypt(byte[] encryptedMessage, String context);

}
