// Stand-in for com.ingrian.security.nae.NAESession of the SafeNet KeySecure client (not available from any registry).
// No key server is contacted: the keys are the secret-key entries of a local PKCS12 key store named in the NAE
// properties file (Local_Key_Store_File, relative to that file's folder, and Local_Key_Store_Password).
package com.ingrian.security.nae;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.util.Properties;

import javax.crypto.SecretKey;

public final class NAESession {

    private static final String CONF_FILE_PROPERTY = "com.ingrian.security.nae.IngrianNAE_Properties_Conf_Filename";

    private final KeyStore keyStore;

    private final char[] keyStorePassword;

    private NAESession(KeyStore keyStore, char[] keyStorePassword) {
        this.keyStore = keyStore;
        this.keyStorePassword = keyStorePassword;
    }

    /**
     * The NAE properties file is named by the system property CONF_FILE_PROPERTY. User name and password log on to
     * the key server, which the stand-in does not have, so they are not checked.
     */
    public static NAESession getSession(String username, char[] password) {
        Path confFile = Paths.get(System.getProperty(CONF_FILE_PROPERTY));
        try (FileInputStream in = new FileInputStream(confFile.toFile())) {
            Properties properties = new Properties();
            properties.load(in);
            char[] keyStorePassword = properties.getProperty("Local_Key_Store_Password").toCharArray();
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (FileInputStream store = new FileInputStream(confFile.resolveSibling(properties.getProperty("Local_Key_Store_File")).toFile())) {
                keyStore.load(store, keyStorePassword);
            }
            return new NAESession(keyStore, keyStorePassword);
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException("Could not open the key store named in " + confFile, e);
        }
    }

    SecretKey secretKey(String keyName) {
        try {
            Key key = keyStore.getKey(keyName, keyStorePassword);
            if (!(key instanceof SecretKey)) {
                throw new IllegalArgumentException("No secret key " + keyName + " in the key store");
            }
            return (SecretKey) key;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Could not read key " + keyName, e);
        }
    }
}
