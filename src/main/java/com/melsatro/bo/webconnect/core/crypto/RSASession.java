/*
 * Encrypts and decrypts through an RSA key-management client (com.rsa.kmc). On first use it loads
 * rsa_config.properties from a root directory, a client PKCS12 keystore and a trust store built
 * from a certificate file, then creates a KMContext. This happens once, on the first encrypt,
 * decrypt or getKMContext call, through double-checked locking on the volatile kmContext.
 * headerFormat is set inside the same block before kmContext is published.
 */
package com.melsatro.bo.webconnect.core.crypto;

import com.rsa.kmc.HeaderFormat;
import com.rsa.kmc.KMConfig;
import com.rsa.kmc.KMContext;
import com.rsa.kmc.KMException;
import com.rsa.kmc.KMSimple;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Map;
import java.util.Properties;

public class RSASession {

    /**
     * volatile makes the double-checked locking work: a thread that sees a non-null context also
     * sees headerFormat, which is written before it.
     */
    private volatile KMContext kmContext;

    /**
     * This is not volatile and depends on being assigned before the volatile write of kmContext.
     */
    private HeaderFormat headerFormat;

    /**
     * This directory holds rsa_config.properties and replaces ${root} in its values.
     */
    private String root;

    public RSASession(String root) {
        this.root = root;
    }

    public byte[] encrypt(byte[] plainContent, String keyName) {
        try {
            KMSimple simple = getKMContext();
            // keyName picks the key, and the header layout comes from the ehi.header property.
            return simple.encrypt(keyName, plainContent, headerFormat);
        } catch (KMException e) {
            throw new IllegalStateException(e);
        }
    }

    public KMContext getKMContext() {
        if (kmContext == null) {
            synchronized (this) {
                // The second check under the lock makes concurrent first callers build only one
                // context.
                if (kmContext == null) {
                    try {
                        Properties rsaPros = loadRSAProperties();
                        // This call always passes true, so the keystore-preloading branch of
                        // initKMConfig is the one taken.
                        KMConfig config = initKMConfig(rsaPros, true);
                        headerFormat = initHeaderFormat(rsaPros);
                        kmContext = config.newKMContext();
                    } catch (Exception e) {
                        // kmContext stays null, so the next call retries the whole load.
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        return kmContext;
    }

    public byte[] decrypt(byte[] cipherContent) {
        try {
            KMSimple simple = getKMContext();
            return simple.decrypt(cipherContent);
        } catch (KMException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Only the exact strings work: "2.1" gives VERSION_2_1 and "1.5" gives VERSION_1_5, while a
     * missing value or any other text gives DEFAULT.
     */
    private HeaderFormat initHeaderFormat(Properties rsaPros) {
        String header = rsaPros.getProperty("ehi.header");
        if ("2.1".equals(header)) {
            return HeaderFormat.VERSION_2_1;
        }
        if ("1.5".equals(header)) {
            return HeaderFormat.VERSION_1_5;
        }
        return HeaderFormat.DEFAULT;
    }

    private Properties loadRSAProperties() {
        try {
            Properties rsaProperties = new Properties();
            // For example, root "conf" on a '/' platform gives "conf/rsa_config.properties".
            String propertyFile = root + File.separator + "rsa_config.properties";
            try (BufferedReader reader = new BufferedReader(new FileReader(propertyFile))) {
                rsaProperties.load(reader);
            }
            // Expand the ${root} placeholder in every property value
            for (Map.Entry<Object, Object> entry : rsaProperties.entrySet()) {
                // For example, "${root}/client.p12" with root "conf" becomes "conf/client.p12",
                // which lets keystore paths in the file be written relative to root.
                entry.setValue(((String) entry.getValue()).replace("${root}", root));
            }
            return rsaProperties;
        } catch (IOException e) {
            // getKMContext then wraps this again in IllegalStateException.
            throw new RuntimeException(e);
        }
    }

    private KMConfig initKMConfig(Properties rsaPros, boolean preloadKeystore) throws Exception {
        // With false, KMConfig gets the raw property set and reads its own settings.
        if (!preloadKeystore) {
            return new KMConfig(rsaPros);
        }

        String host = rsaPros.getProperty("server.host");

        // A missing or non-numeric server.port throws NumberFormatException here.
        int port = Integer.parseInt(rsaPros.getProperty("server.port"));

        String clientKeyStoreFilename = rsaPros.getProperty("pki.client_keystore_file");

        // A missing pki.client_keystore_password throws NullPointerException, which getKMContext
        // wraps.
        char[] clientKeyStorePassword = rsaPros.getProperty("pki.client_keystore_password").toCharArray();

        String serverKeyStoreFilename = rsaPros.getProperty("pki.server_keystore_file");

        // When cache.password is absent, a built-in default string is used.
        char[] cachePassword = rsaPros.getProperty("cache.password", "CACHE_PASSWORD_PLACEHOLDER").toCharArray();

        KeyStore clientKeyStore = getClientKS(clientKeyStoreFilename, clientKeyStorePassword);
        KeyStore serverKeyStore = getServerKS(serverKeyStoreFilename);
        // The same password array both opens the client keystore and is passed to KMConfig.
        return new KMConfig(host, port, clientKeyStore, clientKeyStorePassword, serverKeyStore, cachePassword, rsaPros);
    }


    private KeyStore getClientKS(String clientKeyStoreFilename, char[] password) throws Exception {
        // The SunJSSE provider is requested by name, and getInstance throws
        // NoSuchProviderException if it is not installed.
        KeyStore p12 = KeyStore.getInstance("PKCS12", "SunJSSE");
        try (FileInputStream inputStream = new FileInputStream(clientKeyStoreFilename)) {
            p12.load(inputStream, password);
        }
        return p12;
    }

    // Builds a trust store holding every X.509 certificate found in the given file
    private KeyStore getServerKS(String serverKeyStoreFilename) throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException, NoSuchProviderException {
        KeyStore trustStore;

        trustStore = KeyStore.getInstance(KeyStore.getDefaultType(), "SUN");
        // Loading with nulls creates an empty store; setCertificateEntry throws KeyStoreException
        // on a store that was never loaded.
        trustStore.load(null, null);
        try (FileInputStream fileInputStream = new FileInputStream(serverKeyStoreFilename);
             BufferedInputStream bufferedInputStream = new BufferedInputStream(fileInputStream)) {
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            String aliasPrefix = "rkm_trust";
            int index = 0;
            // BufferedInputStream supports mark and reset, which lets generateCertificate stop
            // right after each certificate so that concatenated certificates are read one per pass
            // until no bytes remain.
            while (bufferedInputStream.available() > 0) {
                Certificate certificate = certificateFactory.generateCertificate(bufferedInputStream);
                // The aliases are numbered from zero, so a file with three certificates yields
                // rkm_trust0, rkm_trust1 and rkm_trust2.
                String alias = aliasPrefix + index;
                trustStore.setCertificateEntry(alias, certificate);
                index++;
            }
        }
        return trustStore;
    }


}
