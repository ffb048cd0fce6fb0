/*
 * Keeps string values in one private preference file through a static context, which init must set
 * before any other call. A missing key reads as an empty string, and each write or removal is
 * committed at once.
 */
package com.solsatra.android.ANMP.GloftZRHM;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values kept for the portal across sessions (saved credentials, the vendor id).
 */
public final class DataSharing {
    private static final String FILE = "DataSharing";
    private static Context context = null;

    private DataSharing() {
    }

    public static void init(Context c) {
        // Prefers the application context, so the static field does not keep an activity alive.
        context = c.getApplicationContext() != null ? c.getApplicationContext() : c;
    }

    public static Context getContext() {
        return context;
    }

    private static SharedPreferences prefs() {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public static String getSharedValue(String key) {
        return prefs().getString(key, "");
    }

    public static void setSharedValue(String key, String value) {
        prefs().edit().putString(key, value).commit();
    }

    public static void deleteSharedValue(String key) {
        prefs().edit().remove(key).commit();
    }
}
