/*
 * Encrypts a share-link parameter with AES in CBC mode with block padding. The key is the SHA-256
 * digest of the configured secret, which gives a 256-bit key. A fresh random 16-byte IV is placed
 * in front of the ciphertext, and the whole is encoded as URL-safe Base64 without padding, so it
 * can go straight into a query string.
 */
package com.dornemex.abi.lightapp.util;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

/**
 * 分享链接参数的加密：AES/CBC，密钥取自配置 abi.share.secretkey（SHA-256后使用），
 * 结果为 随机IV+密文 的URL安全Base64
 */
public class SphixUtil {

    private static final String SECRET_KEY = "abi.share.secretkey";

    public static String ss(String text) throws InvalidCipherTextException {
        String secret = SystemPropertyUtil.getProperty(SECRET_KEY);
        // Fails with IllegalStateException when the secret is not configured, before any key is
        // derived.
        if (secret == null || secret.isEmpty()) {
            throw new IllegalStateException(SECRET_KEY + " is not set");
        }
        byte[] iv = new byte[16];
        // A new IV on every call makes two encryptions of the same text differ.
        new SecureRandom().nextBytes(iv);
        PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new AESEngine()));
        cipher.init(true, new ParametersWithIV(new KeyParameter(sha256(secret)), iv));
        byte[] input = text.getBytes(StandardCharsets.UTF_8);
        // getOutputSize is an upper bound, so this buffer can be longer than what is actually
        // written.
        byte[] output = new byte[iv.length + cipher.getOutputSize(input.length)];
        System.arraycopy(iv, 0, output, 0, iv.length);
        int len = cipher.processBytes(input, 0, input.length, output, iv.length);
        // doFinal adds the padding block. For example, 5 input bytes give 16 ciphertext bytes and
        // 16 give 32, so the result is 16 plus that length.
        len += cipher.doFinal(output, iv.length + len);
        // Trims the output to the IV plus the bytes actually written.
        byte[] result = new byte[iv.length + len];
        System.arraycopy(output, 0, result, 0, result.length);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(result);
    }

    private static byte[] sha256(String secret) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
