// Stand-in for com.rsa.kmc.KMContext of the RSA Key Manager client (not available from any registry).
// Encrypts with AES/CBC/PKCS5Padding using the key store entry "RSA_<key id>"; the key id of a key name is
// the setting kmc.key.<key name>. Layouts (read by crypto/SafenetKeySecureSession as well):
//   1.5: key id (8 to 10 ASCII digits) + 0x00 + AES(zero IV, 16 random salt bytes + plain)
//   2.1: "RKM", version 2 1, zeros to 25, key UUID (16 bytes, big-endian) at 25, zeros, IV (16 bytes) at 56,
//        zeros, checksum length at 88 (0: no checksum is written), then AES(IV, plain)
package com.rsa.kmc;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Properties;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public final class KMContext implements KMSimple {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    private static final int BLOCK_LENGTH = 16;

    private static final int UUID_OFFSET = 25;

    private static final int IV_OFFSET = 56;

    private static final int CHECKSUM_LENGTH_OFFSET = 88;

    private final SecureRandom random = new SecureRandom();

    private final KeyStore keyStore;

    private final char[] keyStorePassword;

    private final Properties properties;

    KMContext(KeyStore keyStore, char[] keyStorePassword, Properties properties) {
        this.keyStore = keyStore;
        this.keyStorePassword = keyStorePassword;
        this.properties = properties;
    }

    @Override
    public byte[] encrypt(String keyName, byte[] plain, HeaderFormat headerFormat) throws KMException {
        String keyId = properties.getProperty("kmc.key." + keyName);
        if (keyId == null) {
            throw new KMException("No key id set for key " + keyName + " (kmc.key." + keyName + ")");
        }
        if (headerFormat == HeaderFormat.VERSION_1_5) {
            return encrypt15(keyId, plain);
        }
        return encrypt21(keyId, plain);
    }

    private byte[] encrypt15(String keyId, byte[] plain) throws KMException {
        if (!keyId.matches("[1-9][0-9]{7,9}")) {
            throw new KMException("A 1.5 header needs a key id of 8 to 10 digits, not " + keyId);
        }
        byte[] id = keyId.getBytes(StandardCharsets.US_ASCII);
        byte[] salted = new byte[BLOCK_LENGTH + plain.length];
        random.nextBytes(salted);
        System.arraycopy(plain, 0, salted, BLOCK_LENGTH, plain.length);
        byte[] cipherText = cipher(Cipher.ENCRYPT_MODE, key(keyId), new byte[BLOCK_LENGTH], salted);
        byte[] result = new byte[id.length + 1 + cipherText.length];
        System.arraycopy(id, 0, result, 0, id.length);
        System.arraycopy(cipherText, 0, result, id.length + 1, cipherText.length);
        return result;
    }

    private byte[] encrypt21(String keyId, byte[] plain) throws KMException {
        UUID uuid;
        try {
            uuid = UUID.fromString(keyId);
        } catch (IllegalArgumentException e) {
            throw new KMException("A 2.1 header needs a UUID key id, not " + keyId, e);
        }
        byte[] iv = new byte[BLOCK_LENGTH];
        random.nextBytes(iv);
        byte[] cipherText = cipher(Cipher.ENCRYPT_MODE, key(uuid.toString()), iv, plain);
        byte[] result = new byte[CHECKSUM_LENGTH_OFFSET + 1 + cipherText.length];
        ByteBuffer.wrap(result).put(new byte[]{'R', 'K', 'M', 2, 1})
                .putLong(UUID_OFFSET, uuid.getMostSignificantBits())
                .putLong(UUID_OFFSET + 8, uuid.getLeastSignificantBits());
        System.arraycopy(iv, 0, result, IV_OFFSET, BLOCK_LENGTH);
        System.arraycopy(cipherText, 0, result, CHECKSUM_LENGTH_OFFSET + 1, cipherText.length);
        return result;
    }

    @Override
    public byte[] decrypt(byte[] cipherText) throws KMException {
        if (cipherText.length > CHECKSUM_LENGTH_OFFSET && cipherText[0] == 'R' && cipherText[1] == 'K' && cipherText[2] == 'M') {
            ByteBuffer header = ByteBuffer.wrap(cipherText);
            UUID uuid = new UUID(header.getLong(UUID_OFFSET), header.getLong(UUID_OFFSET + 8));
            byte[] iv = Arrays.copyOfRange(cipherText, IV_OFFSET, IV_OFFSET + BLOCK_LENGTH);
            int start = CHECKSUM_LENGTH_OFFSET + 1 + cipherText[CHECKSUM_LENGTH_OFFSET];
            return cipher(Cipher.DECRYPT_MODE, key(uuid.toString()), iv, Arrays.copyOfRange(cipherText, start, cipherText.length));
        }
        int separator = 0;
        while (separator < cipherText.length && cipherText[separator] != 0) {
            separator++;
        }
        if (separator == cipherText.length) {
            throw new KMException("Unrecognized header format");
        }
        String keyId = new String(cipherText, 0, separator, StandardCharsets.US_ASCII);
        byte[] salted = cipher(Cipher.DECRYPT_MODE, key(keyId), new byte[BLOCK_LENGTH],
                Arrays.copyOfRange(cipherText, separator + 1, cipherText.length));
        return Arrays.copyOfRange(salted, BLOCK_LENGTH, salted.length);
    }

    /**
     * The key is read from the local client key store under the alias RSA_<key id>, whereas the
     * RSA Key Manager client obtains its keys from the key server.
     */
    private SecretKey key(String keyId) throws KMException {
        String alias = "RSA_" + keyId;
        try {
            Key key = keyStore.getKey(alias, keyStorePassword);
            if (!(key instanceof SecretKey)) {
                throw new KMException("No secret key " + alias + " in the key store");
            }
            return (SecretKey) key;
        } catch (GeneralSecurityException e) {
            throw new KMException("Could not read key " + alias, e);
        }
    }

    private static byte[] cipher(int mode, SecretKey key, byte[] iv, byte[] data) throws KMException {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(mode, key, new IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new KMException("AES failed: " + e.getMessage(), e);
        }
    }
}
