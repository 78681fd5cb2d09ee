package com.melsatro.bo.webconnect.core.util;

import java.util.Base64;

/**
 * Base64 (standard alphabet, padded, no line breaks) encoding of digests and keys.
 */
public final class DigestUtils {

    public static String base64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    public static byte[] decodeBase64(String text) {
        return Base64.getDecoder().decode(text);
    }

    private DigestUtils() {
    }
}
