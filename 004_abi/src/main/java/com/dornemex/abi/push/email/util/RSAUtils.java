/*
 * Decodes a Base64 PKCS#8 private key and Base64 ciphertext. It then decrypts the ciphertext one
 * key-sized block at a time with RSA PKCS#1 padding and joins the plaintext pieces as UTF-8.
 */
package com.dornemex.abi.push.email.util;

import javax.crypto.Cipher;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

/**
 * RSA 解密：客户端用公钥加密的内容（Base64，超长时按密钥长度分段），以 Base64 的 PKCS#8 私钥解密
 */
public class RSAUtils {

    private static final String ALGORITHM = "RSA";

    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    private RSAUtils() {
    }

    /**
     * 解密失败（密钥或密文不对）时抛出 IllegalStateException
     */
    public static String decryptByPrivateKey(String encrypted, String privateKey) {
        try {
            // Whitespace is stripped first, so a key pasted with line breaks still decodes.
            // Malformed Base64 raises IllegalArgumentException, which is caught below.
            byte[] keyBytes = Base64.getDecoder().decode(privateKey.replaceAll("\\s", ""));
            RSAPrivateKey key = (RSAPrivateKey) KeyFactory.getInstance(ALGORITHM)
                    .generatePrivate(new PKCS8EncodedKeySpec(keyBytes));
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key);
            byte[] data = Base64.getDecoder().decode(encrypted.replaceAll("\\s", ""));
            // The block size is the modulus length in bytes, rounded up. A 2048-bit key gives
            // (2048+7)/8 = 256, so 512 bytes of ciphertext decrypt as two blocks.
            int blockSize = (key.getModulus().bitLength() + 7) / 8;
            ByteArrayOutputStream out = new ByteArrayOutputStream(data.length);
            // Each doFinal call handles one block, and Math.min keeps the last slice inside the
            // array.
            for (int offset = 0; offset < data.length; offset += blockSize) {
                out.writeBytes(cipher.doFinal(data, offset, Math.min(blockSize, data.length - offset)));
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            // Key errors and data errors are wrapped alike, so callers only ever see one unchecked
            // exception type.
            throw new IllegalStateException("RSA decryption failed", e);
        }
    }
}
