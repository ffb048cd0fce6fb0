/*
 * Stand-in for the game's native engine, which is not rebuilt. stubs/engine/engine.c hands every
 * native call of the Java layer to the method of the same name here.
 *
 * String look-ups (a bundle holding only "O" and "I") are answered under "R" with a neutral token
 * of this stand-in's own, "e<O>_<I>", except where the Java layer needs a working value, which
 * comes from a system property:
 *   (0,130) engine.serviceListUrl  the game server's service list
 *   (5,134) engine.resultClass     the class that receives GMPActivity's result bundle
 *   (0,145) engine.resultMethod    its static method
 * Every other call is a message for the engine: it is recorded in received (and its bundle in
 * bundles) and printed.
 */
package engine;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class NativeEngine {
    public static final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    public static final List<Bundle> bundles = Collections.synchronizedList(new ArrayList<Bundle>());

    private NativeEngine() {
    }

    public static String lookup(int index, int type) {
        if (index == 0 && type == 130)
            return System.getProperty("engine.serviceListUrl", "http://localhost:8091/services");
        if (index == 5 && type == 134)
            return System.getProperty("engine.resultClass", NativeEngine.class.getName());
        if (index == 0 && type == 145)
            return System.getProperty("engine.resultMethod", "onBillingResult");
        return "e" + index + "_" + type;
    }

    static void record(String name, Object... args) {
        StringBuilder text = new StringBuilder(name).append('(');
        for (int i = 0; i < args.length; i++) {
            if (i > 0)
                text.append(", ");
            text.append(describe(args[i]));
        }
        String message = text.append(')').toString();
        received.add(message);
        System.out.println("[engine] " + message);
    }

    private static String describe(Object value) {
        if (value instanceof byte[])
            return new String((byte[]) value);
        if (!(value instanceof Bundle))
            return String.valueOf(value);
        Bundle bundle = (Bundle) value;
        List<String> keys = new ArrayList<String>(bundle.keySet());
        Collections.sort(keys);
        StringBuilder text = new StringBuilder("{");
        for (String key : keys) {
            if (text.length() > 1)
                text.append(", ");
            text.append(key).append('=').append(describe(bundle.get(key)));
        }
        return text.append('}').toString();
    }

    public static void nativeInit(Context context) {
        record("nativeInit");
    }

    public static Bundle nativeSendData(Bundle bundle) {
        if (bundle.size() == 2 && bundle.containsKey("O") && bundle.containsKey("I")) {
            Bundle answer = new Bundle();
            answer.putString("R", lookup(bundle.getInt("O"), bundle.getInt("I")));
            return answer;
        }
        bundles.add(new Bundle(bundle));
        record("nativeSendData", bundle);
        return null;
    }

    public static void onBillingResult(Bundle result) {
        bundles.add(new Bundle(result));
        record("onBillingResult", result);
    }

    public static void nativeBannerChangeStateCallback(int state) {
        record("nativeBannerChangeStateCallback", state);
    }

    public static void nativeCheckGLAdsMethods() {
        record("nativeCheckGLAdsMethods");
    }

    public static void nativeCheckRewardCallback(String profileId, boolean v4vFlow) {
        record("nativeCheckRewardCallback", profileId, v4vFlow);
    }

    public static void nativeFullScreenAdChangeStateCallback(int state) {
        record("nativeFullScreenAdChangeStateCallback", state);
    }

    public static void nativeFullScreenAdWillDisplayCallback() {
        record("nativeFullScreenAdWillDisplayCallback");
    }

    public static void nativeFullScreenAdWillHideCallback(boolean adTapped) {
        record("nativeFullScreenAdWillHideCallback", adTapped);
    }

    public static void nativeFullScreenAdWillNotDisplayCallback(int reason) {
        record("nativeFullScreenAdWillNotDisplayCallback", reason);
    }

    public static void nativeIngameRedirectTo(String url) {
        record("nativeIngameRedirectTo", url);
    }

    public static void nativeNotifyAdAvailable(String adType, int status) {
        record("nativeNotifyAdAvailable", adType, status);
    }

    public static void nativeTrackEvent(int groupId, int eventId, int subEventId, int creativeId, int campaignId,
            int locationId, int durationSeconds, String adFormat, String extraData) {
        record("nativeTrackEvent", groupId, eventId, subEventId, creativeId, campaignId, locationId,
                durationSeconds, adFormat, extraData);
    }
}
