package com.solsatra.android.ANMP.GloftZRHM.GLUtils;

import android.content.Context;
import android.os.Build;

public final class SUtils
{
    private static Context context = null;

    private SUtils()
    {
    }

    public static void setContext(Context c)
    {
        context = c;
    }

    public static Context getContext()
    {
        return context;
    }

    // The device's serial number as the platform reports it ("unknown" where it is withheld).
    public static String GetSerialKey()
    {
        return Build.SERIAL;
    }
}
