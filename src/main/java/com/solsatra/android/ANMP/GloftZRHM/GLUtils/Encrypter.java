package com.solsatra.android.ANMP.GloftZRHM.GLUtils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the values the portal passes in URLs and keeps on the device: AES, then URL-safe
 * Base64 without padding, so the result can stand in a query string as it is.
 */
public final class Encrypter
{
    private static final byte[] KEY = "GLive3dPortalKey".getBytes(StandardCharsets.US_ASCII);
    private static final int FLAGS = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;

    private Encrypter()
    {
    }

    public static String crypt(String text)
    {
        return Base64.encodeToString(run(Cipher.ENCRYPT_MODE, text.getBytes(StandardCharsets.UTF_8)), FLAGS);
    }

    public static String decrypt(String text)
    {
        return new String(run(Cipher.DECRYPT_MODE, Base64.decode(text, FLAGS)), StandardCharsets.UTF_8);
    }

    private static byte[] run(int mode, byte[] input)
    {
        try
        {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(KEY, "AES"));
            return cipher.doFinal(input);
        }
        catch (Exception e)
        {
            throw new IllegalArgumentException("cannot " + (mode == Cipher.ENCRYPT_MODE ? "encrypt" : "decrypt"), e);
        }
    }
}
