/*
 * Checks the crypto classes with known answers and round trips. DES and triple DES are built by
 * the injector from a properties file, and their key resource is read from a temp folder put on
 * the thread's context class loader. HMAC digests are checked, and a signature is then verified
 * through AuthorizationToken. RSASession and SafenetKeySecureSession run against key-manager
 * folders written by keyman(). All folders in one test share a single PKCS12 store of AES keys.
 * Encrypted output is checked by its leading header bytes and by decrypting it back.
 */
package com.melsatro.bo.webconnect.core.crypto;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.jupiter.api.Assertions.*;

import com.melsatro.bo.webconnect.core.inject.Module;
import com.melsatro.bo.webconnect.core.inject.configuration.InjectorBuilder;
import com.melsatro.bo.webconnect.core.platform.exception.UserAuthorizationException;
import com.melsatro.bo.webconnect.core.rest.security.AuthorizationToken;
import com.melsatro.bo.webconnect.core.util.DigestUtils;

import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.concurrent.Callable;

import javax.crypto.KeyGenerator;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CryptoTest {
    static final HexFormat HEX = HexFormat.of();
    static final String UUID = "0f8e2a4c-1b3d-4e5f-8a9b-0c1d2e3f4a5b";
    /**
     * 24 ASCII bytes, which is three whole 8-byte DES blocks.
     */
    static final byte[] PLAIN = "card 4111 1111 1111 1111".getBytes(US_ASCII);

    @TempDir
    Path dir;

    // FIPS 81 (DES, key 0123456789abcdef, IV 1234567890abcdef) and SP 800-67 (TDES) vectors; PKCS5 adds a block.
    @Test
    void desAndTripleDesMatchPublishedVectors() throws Exception {
        String fips = "Now is the time for all ";
        String des = "0123456789abcdef";
        // The IV is written as comma-separated signed byte values, the form the des.initVector
        // property is given in.
        String iv = "18, 52, 86, 120, -112, -85, -51, -17";
        assertVector("DES", "NONE", des, null, fips, "3fa40e8a984d48156a271787ab8883f9893d51ec4b563b53");
        assertVector("DES", "CBC_PKCS5", des, iv, fips, "e5c7cdde872bf27c43e934008c389c0f683788499a7c05f6");
        assertVector("DES_EDE", "NONE", "0123456789abcdef23456789abcdef01456789abcdef0123", null,
                "The qufck brown fox jump", "a826fd8ce53b855fcce21c8112256fe668d5c05dd9b6b900");
        // with three equal keys TDES is single DES: the FIPS 81 CBC vector again
        assertVector("DES_EDE", "CBC_PKCS5", des + des + des, iv, fips, "e5c7cdde872bf27c43e934008c389c0f683788499a7c05f6");
    }

    /**
     * Writes the hex key to des.key and a properties file with scheme, mode, key resource and an
     * optional IV. It then builds DES through the injector with the folder on the class path. All
     * four cases expect 32 bytes of output for 24 plain bytes, so only the first 24 are compared
     * with the expected hex.
     */
    void assertVector(String scheme, String mode, String key, String iv, String plain, String cipherHex) throws Exception {
        Files.write(dir.resolve("des.key"), HEX.parseHex(key));
        Path props = dir.resolve("des.properties");
        Files.writeString(props, "log.target=file\ndes.scheme=" + scheme + "\ndes.modePadding=" + mode
                + "\ndes.secretKeyClasspathResource=des.key\n" + (iv == null ? "" : "des.initVector=" + iv + "\n"));
        // The key resource is looked up on the context class loader, so the folder must be on it
        // while DES loads the key.
        withKeyOnClasspath(() -> {
            DES des = InjectorBuilder.createInjector(new Module() {
                public void configure() {
                    loadProperties(props.toString());
                }
            }).getInstance(DES.class);
            byte[] encrypted = des.encrypt(plain.getBytes(US_ASCII));
            assertEquals(32, encrypted.length, scheme + mode);
            assertEquals(cipherHex, HEX.formatHex(encrypted, 0, 24), scheme + mode);
            assertEquals(plain, new String(des.decrypt(encrypted), US_ASCII));
            return null;
        });
    }

    @Test
    void desRejectsBadKeysAndCiphertext() throws Exception {
        withKeyOnClasspath(() -> {
            DES des = new DES();
            // The resource is set before the file exists, so DES reads the key when encrypt runs,
            // not when the resource is set.
            des.setKeyResource(new com.melsatro.bo.webconnect.core.util.ClasspathResource("des.key"));
            Files.write(dir.resolve("des.key"), new byte[8]);
            // Under the default scheme an 8-byte key is too short.
            assertThrows(IllegalStateException.class, () -> des.encrypt(PLAIN), "8 bytes are no TDES key");
            des.setScheme(DES.Scheme.DES);
            // With single DES the 8-byte key is accepted, but 5 bytes of ciphertext are not a
            // multiple of the 8-byte block.
            assertThrows(IllegalStateException.class, () -> des.decrypt(new byte[5]), "not whole blocks");
            des.setInitVector(new byte[8]);
            // An IV set while the mode stays at its default is rejected when encrypt runs.
            assertThrows(IllegalStateException.class, () -> des.encrypt(PLAIN), "ECB takes no IV");
            return null;
        });
    }

    /**
     * Puts dir in front of the class path for the body and restores the old loader in finally,
     * even when the body throws; the new loader is closed afterwards.
     */
    void withKeyOnClasspath(Callable<Void> body) throws Exception {
        Thread thread = Thread.currentThread();
        ClassLoader old = thread.getContextClassLoader();
        try (URLClassLoader loader = new URLClassLoader(new URL[]{dir.toUri().toURL()}, old)) {
            thread.setContextClassLoader(loader);
            body.call();
        } finally {
            thread.setContextClassLoader(old);
        }
    }

    // RFC 2202 / RFC 2104 / RFC 4231 test case 2
    @Test
    void hmacSignsRequestsCheckedByAuthorizationToken() {
        String message = "what do ya want for nothing?";
        HMAC hmac = new HMAC();
        hmac.setSecretKey("Jefe".getBytes(US_ASCII));
        // The default hash gives 40 hex digits (160 bits); MD5 gives 32 and SHA256 gives 64.
        assertEquals("effcdf6ae5eb2fa2d27416d5f184df9c259a7c79", HEX.formatHex(hmac.digest(message)));
        hmac.setHash(HMAC.Hash.MD5);
        assertEquals("750c783e6ab0b503eaa86e310a5db738", HEX.formatHex(hmac.digest(message)));
        hmac.setHash(HMAC.Hash.SHA256);
        assertEquals("5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843", HEX.formatHex(hmac.digest(message)));

        // validate takes the secret in base64. The token is the client id, a colon, and the base64
        // signature of the message.
        String secret = DigestUtils.base64("Jefe".getBytes(US_ASCII));
        String signature = DigestUtils.base64(HEX.parseHex("effcdf6ae5eb2fa2d27416d5f184df9c259a7c79"));
        AuthorizationToken token = new AuthorizationToken("client-1:" + signature);
        assertEquals("client-1", token.getClientKeyId());
        // A matching message and secret pass without an exception.
        token.validate(message, secret);
        assertThrows(UserAuthorizationException.class, () -> token.validate(message + "?", secret));
        // The key differs only in the case of one letter, and that is enough to fail.
        assertThrows(UserAuthorizationException.class, () -> token.validate(message, DigestUtils.base64("jefe".getBytes(US_ASCII))));
        // Rejected forms: null, blank, no colon, an empty client id and an empty signature.
        for (String bad : new String[]{null, " ", "no-colon", ":" + signature, "client-1:"}) {
            assertThrows(UserAuthorizationException.class, () -> new AuthorizationToken(bad), bad);
        }
    }

    @Test
    void rsaSessionEncryptsInTheConfiguredHeaderFormat() throws Exception {
        Path v15 = keyman("v15", "1.5", false);
        RSASession session = new RSASession(v15.toString());
        byte[] encrypted = session.encrypt(PLAIN, "OLD_TEST");
        // A 1.5 header starts with the 8-digit key id that kmc.key.OLD_TEST maps to, followed by a
        // NUL byte.
        assertEquals("12345678\0", new String(encrypted, 0, 9, US_ASCII));
        assertArrayEquals(PLAIN, session.decrypt(encrypted));

        // Both 2.1 and an empty ehi.header produce the RKM format.
        for (String header : new String[]{"2.1", ""}) {
            session = new RSASession(keyman("v" + header, header, false).toString());
            encrypted = session.encrypt(PLAIN, "NEW_TEST");
            assertEquals("RKM", new String(encrypted, 0, 3, US_ASCII), header);
            assertArrayEquals(PLAIN, session.decrypt(encrypted));
        }
        // With no config folder, construction still succeeds; the failure shows up on the first
        // encrypt.
        RSASession broken = new RSASession(dir.resolve("none").toString());
        assertThrows(IllegalStateException.class, () -> broken.encrypt(PLAIN, "OLD_TEST"));
        RSASession v15Session = new RSASession(v15.toString());
        // NEW_TEST maps to the UUID key id, which a 1.5 header cannot hold.
        assertThrows(IllegalStateException.class, () -> v15Session.encrypt(PLAIN, "NEW_TEST"), "2.1 key id in a 1.5 header");
    }

    @Test
    void safenetEncryptsUnderEnvironmentKeyNames() throws Exception {
        SafenetKeySecureSession session = new SafenetKeySecureSession(keyman("nae", "1.5", true).toString());
        // The default key name is DEFAULT plus an underscore plus the env value TEST.
        assertEquals("DEFAULT_TEST", session.getDefaultKeyName());
        // A name gets the _TEST suffix unless it already ends with it, and an empty name picks the
        // default.
        for (String[] names : new String[][]{{"CARD", "CARD_TEST"}, {"CARD_TEST", "CARD_TEST"}, {"", "DEFAULT_TEST"}}) {
            byte[] encrypted = session.encrypt(PLAIN, names[0]);
            // The header is SK, one char holding the name length, then the name. For example,
            // CARD_TEST has 9 characters, so the first 12 bytes are compared.
            assertEquals("SK" + (char) names[1].length() + names[1], new String(encrypted, 0, 3 + names[1].length(), US_ASCII));
            assertArrayEquals(PLAIN, session.decrypt(encrypted));
        }
        // Encrypting without a key name uses the default name.
        assertArrayEquals(PLAIN, session.decrypt(session.encrypt(PLAIN)));
        // MISSING_TEST has no entry in the key store.
        assertThrows(IllegalStateException.class, () -> session.encrypt(PLAIN, "MISSING"));
    }

    @Test
    void safenetReadsRsaCiphertextOfBothHeaderFormats() throws Exception {
        SafenetKeySecureSession session = new SafenetKeySecureSession(keyman("nae", "1.5", true).toString());
        // The RSA session reads the nae folder's rsa_config.properties, so both sessions use the
        // same keys.
        byte[] v15 = new RSASession(dir.resolve("nae").toString()).encrypt(PLAIN, "OLD_TEST");
        assertArrayEquals(PLAIN, session.decrypt(v15));
        byte[] v21 = new RSASession(keyman("v21", "2.1", false).toString()).encrypt(PLAIN, "NEW_TEST");
        assertArrayEquals(PLAIN, session.decrypt(v21));

        byte[] noSeparator = Arrays.copyOf(v15, v15.length);
        // Byte 8 is the NUL that follows the 8-digit key id; replacing it leaves a header that
        // cannot be parsed.
        noSeparator[8] = '9';
        for (byte[] bad : new byte[][]{noSeparator, "XYZ-not-ciphertext".getBytes(US_ASCII)}) {
            assertThrows(IllegalStateException.class, () -> session.decrypt(bad));
        }
    }

    @Test
    void safenetOffHandsOnToRsaAndChecksItsConfiguration() throws Exception {
        // With enable_safenet=false the session hands off to RSA: OLD becomes OLD_TEST, whose key
        // id shows up in the 1.5 header.
        SafenetKeySecureSession session = new SafenetKeySecureSession(keyman("rsa", "1.5", false).toString());
        byte[] encrypted = session.encrypt(PLAIN, "OLD");
        assertEquals("12345678\0", new String(encrypted, 0, 9, US_ASCII));
        assertArrayEquals(PLAIN, session.decrypt(encrypted));

        // Rewriting the config with only enable_safenet=false makes construction fail with
        // IllegalArgumentException.
        Files.writeString(dir.resolve("rsa/ehi_cryptor.properties"), "enable_safenet=false\n");
        assertThrows(IllegalArgumentException.class, () -> new SafenetKeySecureSession(dir.resolve("rsa").toString()));
        // Unlike RSASession, a missing folder fails at construction.
        assertThrows(RuntimeException.class, () -> new SafenetKeySecureSession(dir.resolve("none").toString()));
    }

    /**
     * Created on the first keyman() call and reused, so every folder of a test holds the same
     * keys. Ciphertext written through one folder can then be read through another.
     */
    KeyStore store;

    /** A key-manager folder: the test's PKCS12 store with AES keys for RSA (RSA_<key id>) and NAE (key names). */
    Path keyman(String name, String header, boolean safenet) throws Exception {
        Path root = Files.createDirectories(dir.resolve(name));
        if (store == null) {
            store = KeyStore.getInstance("PKCS12");
            store.load(null, null);
            KeyGenerator aes = KeyGenerator.getInstance("AES");
            KeyStore.PasswordProtection password = new KeyStore.PasswordProtection("secret".toCharArray());
            // RSA keys are stored under RSA_ plus the key id, and NAE keys under their key names.
            for (String alias : new String[]{"RSA_12345678", "RSA_" + UUID, "DEFAULT_TEST", "CARD_TEST"}) {
                store.setEntry(alias, new KeyStore.SecretKeyEntry(aes.generateKey()), password);
            }
        }
        try (FileOutputStream out = new FileOutputStream(root.resolve("keys.p12").toFile())) {
            store.store(out, "secret".toCharArray());
        }
        Files.write(root.resolve("server.pem"), new byte[0]);
        // The kmc.key entries map key names to key ids: OLD_TEST to the 8-digit id, NEW_TEST to
        // the UUID, matching the RSA_ aliases above.
        Files.writeString(root.resolve("rsa_config.properties"), "server.host=localhost\nserver.port=443\n"
                + "pki.client_keystore_file=${root}/keys.p12\npki.client_keystore_password=secret\n"
                + "pki.server_keystore_file=${root}/server.pem\nehi.header=" + header + "\n"
                + "kmc.key.OLD_TEST=12345678\nkmc.key.NEW_TEST=" + UUID + "\n");
        Files.writeString(root.resolve("IngrianNAE.properties"), "Local_Key_Store_File=keys.p12\nLocal_Key_Store_Password=secret\n");
        // env=TEST is what adds the _TEST suffix to key names, and safenet decides between the NAE
        // path and the RSA hand-off.
        Files.writeString(root.resolve("ehi_cryptor.properties"), "env=TEST\nenable_safenet=" + safenet
                + "\nsafenet_username=app\nsafenet_password=pw\n");
        return root;
    }
}
