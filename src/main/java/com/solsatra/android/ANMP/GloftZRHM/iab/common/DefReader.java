package com.solsatra.android.ANMP.GloftZRHM.iab.common;

/**
 * Reads key data packed for this game. No packed key data is readable in this version: decrypt
 * answers null, and callers fall back to their plain values.
 */
public class DefReader {
    private static DefReader instance = null;

    public static DefReader getInstance() {
        if (instance == null)
            instance = new DefReader();
        return instance;
    }

    public String decrypt(String data, String key) {
        return null;
    }
}
