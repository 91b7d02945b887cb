// Replacement for the zhusx core library (not served), written from the app's callers: symmetric encryption
// with the result as hex.
package com.zhusx.core.utils;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class _Encryptions {

    public enum Symmetry {
        AES_ECB_PKCS5("AES", "AES/ECB/PKCS5Padding");

        final String algorithm;
        final String transformation;

        Symmetry(String algorithm, String transformation) {
            this.algorithm = algorithm;
            this.transformation = transformation;
        }
    }

    /** Encrypts the UTF-8 bytes of text with the UTF-8 bytes of key; lower-case hex of the cipher text. */
    public static String encodeHex(Symmetry symmetry, String key, String text) {
        try {
            Cipher cipher = Cipher.getInstance(symmetry.transformation);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), symmetry.algorithm));
            byte[] bytes = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : bytes) hex.append(String.format("%02x", b & 0xff));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalArgumentException("encryption failed", e);
        }
    }
}
