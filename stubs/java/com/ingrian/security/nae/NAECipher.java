// Stand-in for com.ingrian.security.nae.NAECipher of the SafeNet KeySecure client (not available from any registry).
// Runs the transformation locally with the JDK's providers; the provider name is not used.
package com.ingrian.security.nae;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;

public final class NAECipher {

    private final Cipher cipher;

    private NAECipher(Cipher cipher) {
        this.cipher = cipher;
    }

    public static NAECipher getNAECipherInstance(String transformation, String provider)
            throws NoSuchAlgorithmException, NoSuchPaddingException {
        return new NAECipher(Cipher.getInstance(transformation));
    }

    /**
     * Without an IV a zero IV is used (the callers put a random salt block in front of the data).
     */
    public void init(int mode, Key key) throws InvalidKeyException {
        try {
            cipher.init(mode, key, new IvParameterSpec(new byte[cipher.getBlockSize()]));
        } catch (InvalidAlgorithmParameterException e) {
            throw new InvalidKeyException(e.getMessage(), e);
        }
    }

    public void init(int mode, Key key, AlgorithmParameterSpec params)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        cipher.init(mode, key, params);
    }

    public byte[] doFinal(byte[] data) throws IllegalBlockSizeException, BadPaddingException {
        return cipher.doFinal(data);
    }
}
