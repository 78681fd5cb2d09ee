/*
 * Computes an HMAC over a string's UTF-8 bytes, using the configured secret key and a hash from
 * Hash, which is SHA1 unless set. Set the key before calling digest, because SecretKeySpec rejects
 * a null key.
 */
package com.melsatro.bo.webconnect.core.crypto;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keyed-hash message authentication code over the UTF-8 bytes of a message.
 */
public class HMAC {

    private Hash hash = Hash.SHA1;
    private byte[] secretKey;

    public byte[] digest(String message) {
        // Example: SHA256 gives the JCE name HmacSHA256.
        String algorithm = "Hmac" + hash.name();
        try {
            Mac mac = Mac.getInstance(algorithm);
            mac.init(new SecretKeySpec(secretKey, algorithm));
            // A new Mac is created for each call, so nothing carries over between digests.
            return mac.doFinal(message.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            // A provider without the algorithm, or a key the Mac refuses, is turned into an
            // unchecked IllegalStateException.
            throw new IllegalStateException(e);
        } catch (InvalidKeyException e) {
            throw new IllegalStateException(e);
        }
    }

    public void setHash(Hash hash) {
        this.hash = hash;
    }

    public void setSecretKey(byte[] secretKey) {
        this.secretKey = secretKey;
    }

    /**
     * The names complete the JCE algorithm name "Hmac" + name.
     */
    public enum Hash {
        MD5,
        SHA1,
        SHA256
    }
}
