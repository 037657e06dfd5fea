/*
 * Loads a keystore file and returns the raw bytes of one secret-key entry as UTF-8 text, so a
 * password kept under an alias comes back as a String; the store password opens both the store and
 * the entry.
 */
package com.renvalor.util;

import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

public class AESUtil {

    // Reads the secret stored under the alias; the entry's password is the store's password
    public static String getPasswordFromKeyStore(String keystorePath, String keystorePassword, String keyStoreAlias) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (FileInputStream fis = new FileInputStream(keystorePath)) {
            // A missing file fails in the stream above, and a wrong password fails here.
            keyStore.load(fis, keystorePassword.toCharArray());
        }
        KeyStore.PasswordProtection keyPassword = new KeyStore.PasswordProtection(keystorePassword.toCharArray());
        // An unknown alias yields null, so the next line throws NullPointerException; an entry
        // that is not a secret key fails the cast instead.
        KeyStore.SecretKeyEntry secretKeyEntry = (KeyStore.SecretKeyEntry) keyStore.getEntry(keyStoreAlias, keyPassword);
        return new String(secretKeyEntry.getSecretKey().getEncoded(), StandardCharsets.UTF_8);
    }
}
