/*
 * Derives an AES-128 key from the SHA-256 of the pass phrase joined with the salt, and uses it in
 * ECB mode with PKCS5 padding. Encrypted text travels as single-line Base64, and failures return
 * null instead of throwing. generateSalt and getString need no key, but getString needs the iab
 * SUtils context.
 */
package com.solsatra.android.ANMP.GloftZRHM.iab.common;

import com.solsatra.android.ANMP.GloftZRHM.iab.utils.SUtils;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the stored purchase state with AES under a key made from a pass phrase and a salt.
 */
public class StringEncrypter {
    private final SecretKeySpec key;

    public StringEncrypter(String passPhrase, String salt) {
        SecretKeySpec spec = null;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest((passPhrase + salt).getBytes("UTF-8"));
            // Only the first 16 of the digest's 32 bytes are used, giving a 128-bit key.
            spec = new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
        } catch (Exception e) {
        }
        // Left null if hashing fails, and encrypt and decrypt then return null.
        this.key = spec;
    }

    public String encrypt(String text) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return Base64.encode(cipher.doFinal(text.getBytes("UTF-8")));
        } catch (Exception e) {
            return null;
        }
    }

    // Null for text this encrypter did not make.
    public String decrypt(String text) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            return new String(cipher.doFinal(android.util.Base64.decode(text, android.util.Base64.NO_WRAP)), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    public String generateSalt() {
        // 8 random bytes, written out as 16 lowercase hex digits.
        byte[] salt = new byte[8];
        new SecureRandom().nextBytes(salt);
        StringBuilder text = new StringBuilder();
        for (byte b : salt)
            text.append(String.format("%02x", b));
        return text.toString();
    }

    public static String getString(int resId) {
        return SUtils.getContext().getString(resId);
    }
}
