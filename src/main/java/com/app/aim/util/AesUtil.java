/*
 * Both directions derive the key afresh from the key string, so text encrypted with a key string
 * decrypts with the same string.
 */
package com.app.aim.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/ECB/PKCS5Padding for the number lists. The 128-bit key comes from a KeyGenerator seeded
 * through SHA1PRNG with the key's UTF-8 bytes; the ciphertext travels as Base64 text.
 */
public class AesUtil {

    public static String aesEncrypt(String text, String key) throws GeneralSecurityException {
        byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, key).doFinal(text.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(encrypted);
    }

    public static String aesDecrypt(String text, String key) throws GeneralSecurityException {
        // Text that is not valid Base64 throws IllegalArgumentException from the decoder rather
        // than a GeneralSecurityException.
        byte[] decrypted = cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.getDecoder().decode(text));
        return new String(decrypted, StandardCharsets.UTF_8);
    }

    /**
     * A fresh Cipher per call, so none is shared between callers.
     */
    private static Cipher cipher(int mode, String key) throws GeneralSecurityException {
        KeyGenerator kgen = KeyGenerator.getInstance("AES");
        SecureRandom secureRandom = SecureRandom.getInstance("SHA1PRNG");
        // Seeding SHA1PRNG before it produces any bytes makes its output, and hence the generated
        // key, depend only on the seed under the standard JDK provider.
        secureRandom.setSeed(key.getBytes(StandardCharsets.UTF_8));
        kgen.init(128, secureRandom);
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(kgen.generateKey().getEncoded(), "AES"));
        return cipher;
    }
}
