// Stand-in for com.rsa.kmc.KMConfig of the RSA Key Manager client (not available from any registry).
// No key server is contacted: the AES keys are the secret-key entries of the client key store.
package com.rsa.kmc;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Properties;

public final class KMConfig {

    private final KeyStore keyStore;

    private final char[] keyStorePassword;

    private final Properties properties;

    /**
     * Loads the client key store (PKCS12) from pki.client_keystore_file with pki.client_keystore_password.
     */
    public KMConfig(Properties properties) throws KMException {
        String file = properties.getProperty("pki.client_keystore_file");
        this.keyStorePassword = properties.getProperty("pki.client_keystore_password").toCharArray();
        try (FileInputStream in = new FileInputStream(file)) {
            this.keyStore = KeyStore.getInstance("PKCS12");
            this.keyStore.load(in, keyStorePassword);
        } catch (IOException | GeneralSecurityException e) {
            throw new KMException("Could not load the client key store " + file, e);
        }
        this.properties = properties;
    }

    /**
     * Host, port, server trust store and cache password belong to the key server, which the stand-in does not use.
     */
    public KMConfig(String host, int port, KeyStore clientKeyStore, char[] clientKeyStorePassword,
                    KeyStore serverKeyStore, char[] cachePassword, Properties properties) {
        this.keyStore = clientKeyStore;
        this.keyStorePassword = clientKeyStorePassword;
        this.properties = properties;
    }

    public KMContext newKMContext() {
        return new KMContext(keyStore, keyStorePassword, properties);
    }
}
