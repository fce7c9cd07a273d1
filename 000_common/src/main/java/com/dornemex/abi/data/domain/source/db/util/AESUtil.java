/*
 * Encrypts text to Base64 and decrypts Base64 back to text with AES. The key is derived on every
 * call from a system property. Direction is chosen with the Cipher mode constants, and crypto or
 * Base64 failures come out as an unchecked IllegalStateException.
 */
package com.dornemex.abi.data.domain.source.db.util;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;

/**
 * Encrypts secrets (passwords, app secrets) before they are written into the stored models, and
 * decrypts them when the models are read. The key is derived from the system property
 * abi.aes.key, which the settings file sets.
 */
public class AESUtil {

    private static final String KEY_PROPERTY = "abi.aes.key";
    /**
     * PKCS5 padding lets input of any length be encrypted; the cipher output is always a whole
     * number of 16-byte blocks.
     */
    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    private AESUtil() {
    }

    /**
     * @param text the plain text (mode {@link Cipher#ENCRYPT_MODE}, 1) or the Base64 cipher text
     *            (mode {@link Cipher#DECRYPT_MODE}, 2); null or empty text is returned unchanged
     * @param mode 1 to encrypt, 2 to decrypt
     */
    public static String aesByString(String text, int mode) {
        // Null and empty text return before the key is read, so they pass through even when the
        // property is not set.
        if (text == null || text.isEmpty()) {
            return text;
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(mode, key());
            // Any mode other than ENCRYPT_MODE takes the decrypt path below.
            if (mode == Cipher.ENCRYPT_MODE) {
                byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
                return Base64.getEncoder().encodeToString(encrypted);
            }
            // Text that is not valid Base64 throws IllegalArgumentException, which the catch below
            // wraps.
            byte[] decrypted = cipher.doFinal(Base64.getDecoder().decode(text));
            return new String(decrypted, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new IllegalStateException("AES " + (mode == Cipher.ENCRYPT_MODE ? "encryption" : "decryption") + " failed", e);
        }
    }

    private static SecretKeySpec key() throws GeneralSecurityException {
        // Read on every call, so a changed property affects later calls. The IllegalStateException
        // thrown when it is missing is not caught by the catch above and passes out with its own
        // message.
        String secret = System.getProperty(KEY_PROPERTY);
        if (secret == null || secret.isEmpty()) {
            throw new IllegalStateException("The setting " + KEY_PROPERTY + " is not set");
        }
        // SHA-256 yields 32 bytes, and the first 16 become a 128-bit AES key, so a secret of any
        // length maps to a key of valid size.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8));
        byte[] key = new byte[16];
        System.arraycopy(digest, 0, key, 0, key.length);
        return new SecretKeySpec(key, "AES");
    }
}
