package com.melsatro.bo.webconnect.core.util;

import com.melsatro.bo.webconnect.core.crypto.DES;

import java.nio.charset.StandardCharsets;

/**
 * Decrypts Triple DES (DESede, ECB, PKCS5 padding) text given in Base64, e.g. the memcached SASL
 * password. As with {@link DES}, the key is not in the code: the JVM system property
 * {@value #PROPERTY_KEY_SECRET_KEY} names a classpath resource holding the raw 24 key bytes.
 */
public final class TripleDESUtils {

    public static final String PROPERTY_KEY_SECRET_KEY = "tripleDES.secretKeyClasspathResource";

    /**
     * @param encryptedText
     *            the Base64 text of the encrypted bytes
     * @return the plain text, decoded as UTF-8
     */
    public static String decrypt(String encryptedText) {
        String keyPath = System.getProperty(PROPERTY_KEY_SECRET_KEY);
        AssertUtils.assertHasText(keyPath, "triple DES key is not set, please set system property " + PROPERTY_KEY_SECRET_KEY);

        DES des = new DES();
        des.setScheme(DES.Scheme.DES_EDE);
        des.setModePadding(DES.ModePadding.NONE);
        des.setKeyResource(new ClasspathResource(keyPath));
        byte[] plainBytes = des.decrypt(DigestUtils.decodeBase64(encryptedText));
        return new String(plainBytes, StandardCharsets.UTF_8);
    }

    private TripleDESUtils() {
    }
}
