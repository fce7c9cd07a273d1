/*
 * Builds an opaque token for a corp and user. encrypt joins the two ids and the current time into
 * "corpId,userId,millis" and encrypts that text with a fixed RSA public key in RSAEncryptUtils.
 * The ciphertext is returned as decimal text behind a version prefix.
 */
package com.dornemex.abi.publish.lapp.util;

import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.StringUtils;

import java.math.BigInteger;
import java.nio.charset.Charset;

import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.params.RSAKeyParameters;

public class UserContextConverter {

    private static final String SPLIT_STR = ",";

    private static final String CONVERTER_VERSION_1_ = "CONVERTERVERSION1_";

    public static String encrypt(String corpId, String userId) {
        StringBuilder sb = new StringBuilder();
        // Blank ids become empty strings, so a null corp and user "u1" give ",u1,<millis>"; both
        // separators always stay, keeping three fields.
        if (StringUtils.isBlank(corpId)) {
            corpId = "";
        }
        if (StringUtils.isBlank(userId)) {
            userId = "";
        }
        sb.append(corpId).append(SPLIT_STR);
        sb.append(userId).append(SPLIT_STR);

        // 附加当前时间戳
        sb.append(System.currentTimeMillis());
        try {
            return CONVERTER_VERSION_1_ + RSAEncryptUtils.encryptByPublicKey(sb.toString());
        } catch (InvalidCipherTextException e) {
            LogUtil.error("InvalidCipherTextException", e);
        }
        // On InvalidCipherTextException the error is logged and null is returned, so callers must
        // handle a null token.
        return null;
    }


    public static class RSAEncryptUtils {


        private static final BigInteger mod = new BigInteger(
                "9ead9f3a082fea9ff05fe34f843ab9c63332bae270d12c9082f20a16df92dc7bdcf7a752cd8dfdd7ee9814e9e0edfd70d70f138937cd674265845d3782f47e61a8f69f8d6364fb56a22fce58aca552c1dc2f771ba9b55947e45225a00b10d14f6c6d3e5510c76b1c6159fd34e861ed45865e3934635544fbe72124dbe6b2a43f",
                16);

        private static final BigInteger pubExp = new BigInteger(
                "10001", 16);


        /**
         * 使用公钥加密
         *
         * @param message
         * @return
         */
        public static String encryptByPublicKey(String message) throws InvalidCipherTextException {
            RSAKeyParameters keyParams = new RSAKeyParameters(false, mod, pubExp);
            AsymmetricBlockCipher engine = new RSAEngine();
            engine.init(true, keyParams);

            byte[] messageBytes = message.getBytes(Charset.forName("UTF-8"));
            // The whole UTF-8 message goes through a single processBlock call, so the text must
            // fit within one RSA block of this key.
            byte[] encrypted = engine.processBlock(messageBytes, 0, messageBytes.length);
            // BigInteger(byte[]) reads the bytes as signed two's complement, so the decimal string
            // has a leading minus sign whenever the first ciphertext byte has its top bit set.
            BigInteger encryptedValue = new BigInteger(encrypted);
            return encryptedValue.toString();
        }
    }

}
