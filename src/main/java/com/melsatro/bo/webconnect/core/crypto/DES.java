/*
 * Encrypts and decrypts byte arrays with DES or triple DES (DESede) through JCE. The scheme
 * defaults to DESede with no mode suffix, the key bytes come from a required classpath resource,
 * and an IV is optional. Every encrypt or decrypt call builds a fresh Cipher in createCipher,
 * which rereads the key resource each time. So injection must finish before first use, and a later
 * setter call takes effect on the next call. The checked JCE exceptions are rethrown as
 * IllegalStateException.
 */
package com.melsatro.bo.webconnect.core.crypto;

import com.melsatro.bo.webconnect.core.inject.Inject;
import com.melsatro.bo.webconnect.core.inject.property.Property;
import com.melsatro.bo.webconnect.core.property.PropertyKey;
import com.melsatro.bo.webconnect.core.util.ClasspathResource;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class DES  {

    static final String PROPERTY_KEY_SCHEME = "des.scheme";
    static final String PROPERTY_KEY_MODE_PADDING = "des.modePadding";
    static final String PROPERTY_KEY_SECRET_KEY = "des.secretKeyClasspathResource";
    static final String PROPERTY_KEY_INIT_VECTOR = "des.initVector";

    public static final PropertyKey<Scheme> PROPERTY_SCHEME
            = new PropertyKey<Scheme>(PROPERTY_KEY_SCHEME, Scheme.class);

    public static final PropertyKey<ModePadding> PROPERTY_MODE_PADDING
            = new PropertyKey<ModePadding>(PROPERTY_KEY_MODE_PADDING, ModePadding.class);

    public static final PropertyKey<ClasspathResource> PROPERTY_SECRET_KEY
            = new PropertyKey<ClasspathResource>(PROPERTY_KEY_SECRET_KEY, ClasspathResource.class);

    public static final PropertyKey<byte[]> PROPERTY_INIT_VECTOR
            = new PropertyKey<byte[]>(PROPERTY_KEY_INIT_VECTOR, byte[].class);

    /**
     * This default stays when the scheme property is absent, because setScheme ignores null.
     */
    Scheme scheme = Scheme.DES_EDE;

    /**
     * NONE adds no suffix, so Cipher.getInstance gets the bare algorithm name and the provider
     * picks its default mode and padding.
     */
    ModePadding modePadding = ModePadding.NONE;

    /**
     * There is no default; createCipher dereferences this, so a call made before injection throws
     * NullPointerException.
     */
    ClasspathResource keyResource;

    /**
     * When this is null, createCipher initialises the cipher without an IvParameterSpec.
     */
    byte[] initVector;

    public byte[] encrypt(byte[] plainMessage) {
        try {
            Cipher cipher = createCipher(Cipher.ENCRYPT_MODE);
            return cipher.doFinal(plainMessage);
        } catch (InvalidKeyException e) {
            throw new IllegalStateException(e);
        } catch (InvalidAlgorithmParameterException e) {
            throw new IllegalStateException(e);
        } catch (InvalidKeySpecException e) {
            throw new IllegalStateException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (NoSuchPaddingException e) {
            throw new IllegalStateException(e);
        } catch (BadPaddingException e) {
            throw new IllegalStateException(e);
        } catch (IllegalBlockSizeException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A ciphertext whose length or padding does not fit the cipher, or one made with another key,
     * surfaces as IllegalStateException wrapping IllegalBlockSizeException or BadPaddingException.
     */
    public byte[] decrypt(byte[] encryptedMessage) {
        try {
            Cipher cipher = createCipher(Cipher.DECRYPT_MODE);
            return cipher.doFinal(encryptedMessage);
        } catch (IllegalBlockSizeException e) {
            throw new IllegalStateException(e);
        } catch (InvalidKeyException e) {
            throw new IllegalStateException(e);
        } catch (BadPaddingException e) {
            throw new IllegalStateException(e);
        } catch (InvalidAlgorithmParameterException e) {
            throw new IllegalStateException(e);
        } catch (InvalidKeySpecException e) {
            throw new IllegalStateException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (NoSuchPaddingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * DESKeySpec needs at least 8 bytes and DESedeKeySpec at least 24, each using only that many
     * leading bytes; a shorter key resource throws InvalidKeyException.
     */
    KeySpec loadKeySpec(Scheme scheme, byte[] keyBytes) throws InvalidKeyException {
        if (scheme.equals(Scheme.DES)) {
            return new DESKeySpec(keyBytes);
        }
        if (scheme.equals(Scheme.DES_EDE)) {
            return new DESedeKeySpec(keyBytes);
        }
        throw new IllegalArgumentException("scheme not support: " + scheme.value);
    }

    private Cipher createCipher(int cipherMode) throws NoSuchAlgorithmException, InvalidKeySpecException, InvalidKeyException,
            NoSuchPaddingException, InvalidAlgorithmParameterException {
        // scheme.value names both the key-factory algorithm and the start of the transformation
        // string. For example, DES_EDE with CBC_PKCS5 gives "DESede/CBC/PKCS5Padding", and DES
        // with NONE gives just "DES".
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(scheme.value);
        // The key bytes are read from the resource on every call rather than cached.
        SecretKey key = keyFactory.generateSecret(loadKeySpec(scheme, keyResource.getBytes()));
        Cipher cipher = Cipher.getInstance(scheme.value + modePadding.value);
        // In CBC mode both directions need the same 8-byte vector, so the configured IV is what
        // lets decrypt reverse encrypt.
        if (initVector == null) {
            cipher.init(cipherMode, key);
        } else {
            cipher.init(cipherMode, key, new IvParameterSpec(initVector));
        }

        return cipher;
    }

    /**
     * An absent optional property arrives as null and leaves the default in place.
     */
    @Inject
    public void setScheme(@Property(value = DES.PROPERTY_KEY_SCHEME, optional = true) Scheme scheme) {
        if (scheme != null) {
            this.scheme = scheme;
        }
    }

    @Inject
    public void setModePadding(@Property(value = DES.PROPERTY_KEY_MODE_PADDING, optional = true) ModePadding modePadding) {
        if (modePadding != null) {
            this.modePadding = modePadding;
        }
    }

    /**
     * Unlike the other three properties, this one is not optional.
     */
    @Inject
    public void setKeyResource(@Property(DES.PROPERTY_KEY_SECRET_KEY) ClasspathResource keyResource) {
        this.keyResource = keyResource;
    }

    @Inject
    public void setInitVector(@Property(value = DES.PROPERTY_KEY_INIT_VECTOR, optional = true) byte[] initVector) {
        this.initVector = initVector;
    }


    /**
     * The value is appended to Scheme.value to form the Cipher transformation.
     */
    public enum ModePadding {
        NONE(""),
        CBC_PKCS5("/CBC/PKCS5Padding"),;

        final  String value;

        private ModePadding(String value) {
            this.value = value;
        }
    }

    public enum Scheme {
        DES("DES"),
        DES_EDE("DESede"),
        ;

        final String value;

        Scheme(String value) {
            this.value = value;
        }
    }


}
