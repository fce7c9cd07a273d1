/*
 * Encrypts UTF-8 text with AES under a key derived from a passphrase, and returns the ciphertext
 * as Base64.
 */
package com.dornemex.abi.util;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;

/**
 * AES 加密，密钥由给定的字符串经 SHA-256 取前 16 字节得到，密文为 Base64
 */
public class AesCryptTools {

    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    private AesCryptTools() {
    }

    public static String encrypt(String content, String secretKey) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, toKey(secretKey));
        // PKCS5 padding fills up to the 16-byte block size: 5 bytes of text give 16 bytes of
        // ciphertext, and exactly 16 bytes give 32.
        byte[] encrypted = cipher.doFinal(content.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(encrypted);
    }

    private static SecretKeySpec toKey(String secretKey) throws GeneralSecurityException {
        // SHA-256 always yields 32 bytes, and only the first 16 are kept, giving a 128-bit AES
        // key. The same passphrase therefore always maps to the same key.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(secretKey.getBytes(StandardCharsets.UTF_8));
        byte[] key = new byte[16];
        System.arraycopy(digest, 0, key, 0, key.length);
        return new SecretKeySpec(key, "AES");
    }
}
