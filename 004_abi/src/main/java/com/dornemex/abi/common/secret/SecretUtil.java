/*
 * Decrypts data passed between services by delegating to AESUtil in decryption mode.
 */
package com.dornemex.abi.common.secret;

import com.dornemex.abi.data.domain.source.db.util.AESUtil;

import javax.crypto.Cipher;

/**
 * 服务间传送的数据的加解密：使用服务端的 AES 密钥（设置 abi.aes.key）
 */
public class SecretUtil {

    private SecretUtil() {
    }

    /**
     * 解密 Base64 密文；失败时抛出 IllegalStateException
     */
    public static String getDectryptString(String encrypted) {
        // Passes the input unchanged; decoding and key handling happen inside AESUtil.aesByString.
        return AESUtil.aesByString(encrypted, Cipher.DECRYPT_MODE);
    }
}
