/*
 * Gathers facts about the device and its network from the telephony service, the secure settings
 * and the platform's build fields; the GLUtils SUtils context must be set before any call that
 * reaches them. Operator names and build names come back URL-encoded, while the other carrier
 * values only have null turned into an empty string. getDeviceId falls back step by step to the
 * Android id and then to a random id kept in DataSharing.
 */
package com.solsatra.android.ANMP.GloftZRHM.GLUtils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.solsatra.android.ANMP.GloftZRHM.DataSharing;

import java.net.URLEncoder;
import java.util.UUID;

/**
 * What the portal and its servers are told about the device and its network.
 */
public class Device
{
    private static TelephonyManager telephony()
    {
        return (TelephonyManager)SUtils.getContext().getSystemService(Context.TELEPHONY_SERVICE);
    }

    private static String orEmpty(String value)
    {
        return value == null ? "" : value;
    }

    // The phone's IMEI where the app may read it, else the Android id, else the vendor id.
    public static String getDeviceId()
    {
        String id = null;
        // Any exception here, like a null or empty answer, moves on to the Android id.
        try
        {
            id = telephony().getDeviceId();
        }
        catch (Exception e) {}
        if (id == null || id.length() == 0)
        {
            id = Settings.Secure.getString(SUtils.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return (id == null || id.length() == 0) ? getHDIDFV() : id;
    }

    // The id shared by the vendor's games on this device: made once, then kept in DataSharing.
    public static synchronized String getHDIDFV()
    {
        // Sets DataSharing up from the SUtils context if nothing has done so yet, since its reads
        // need a context.
        if (DataSharing.getContext() == null)
        {
            DataSharing.init(SUtils.getContext());
        }
        String id = DataSharing.getSharedValue("hdidfv");
        // Because the method is synchronized, two first callers cannot each make and save a
        // different UUID. Once one is saved, every later call returns the same value.
        if (id.length() == 0)
        {
            id = UUID.randomUUID().toString();
            DataSharing.setSharedValue("hdidfv", id);
        }
        return id;
    }

    public static String ValidateStringforURL(String value)
    {
        try
        {
            // Encodes as form data in UTF-8, so a space becomes "+" and "My Phone" becomes
            // "My+Phone"; null gives an empty string.
            return URLEncoder.encode(orEmpty(value), "UTF-8");
        }
        catch (Exception e)
        {
            return "";
        }
    }

    public static String getNetworkCountryIso()
    {
        return orEmpty(telephony().getNetworkCountryIso());
    }

    public static String getNetworkOperator()
    {
        return orEmpty(telephony().getNetworkOperator());
    }

    public static String getNetworkOperatorName()
    {
        return ValidateStringforURL(telephony().getNetworkOperatorName());
    }

    public static String getSimCountryIso()
    {
        return orEmpty(telephony().getSimCountryIso());
    }

    public static String getSimOperator()
    {
        return orEmpty(telephony().getSimOperator());
    }

    public static String getSimOperatorName()
    {
        return ValidateStringforURL(telephony().getSimOperatorName());
    }

    public static String getLineNumber()
    {
        try
        {
            return orEmpty(telephony().getLine1Number());
        }
        catch (Exception e)
        {
            return "";
        }
    }

    public static boolean getIsRoaming()
    {
        return telephony().isNetworkRoaming();
    }

    public static String getDevice()
    {
        return ValidateStringforURL(Build.DEVICE);
    }

    public static String getPhoneModel()
    {
        return ValidateStringforURL(Build.MODEL);
    }
}
