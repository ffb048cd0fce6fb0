/*
 * Standard-alphabet Base64 with padding, on a single line.
 */
package com.solsatra.android.ANMP.GloftZRHM.iab.common;

public class Base64 {
    public static String encode(byte[] data) {
        return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
    }
}
