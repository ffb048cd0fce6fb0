/*
 * Holds the billing layer's static context, which setContext must set before any preference call,
 * and reads and writes named private preference files. Each write commits synchronously.
 */
package com.solsatra.android.ANMP.GloftZRHM.iab.utils;

import android.content.Context;

/**
 * The billing layer's context and its preference files.
 */
public class SUtils {
    private static Context context = null;

    public static void setContext(Context ctx) {
        context = ctx;
    }

    public static Context getContext() {
        return context;
    }

    public static void setPreference(String key, String value, String file) {
        context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    public static void setPreference(String key, int value, String file) {
        context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putInt(key, value).commit();
    }

    // The stored value as text, "" when there is none.
    public static String getPreferenceString(String key, String file) {
        // Read through getAll, so a value stored as an int comes back as its decimal text, such as
        // 5 as "5".
        Object value = context.getSharedPreferences(file, Context.MODE_PRIVATE).getAll().get(key);
        return value == null ? "" : value.toString();
    }
}
