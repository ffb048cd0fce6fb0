/*
 * Loads the native "game" library when the class loads. On create it records the activity for
 * static lookups, gives the ad layer a full-screen frame as its parent view and starts billing.
 * Ads follow resume and pause, and the billing helper is released before the activity is
 * destroyed.
 */
package com.solsatra.android.ANMP.GloftZRHM;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.solsatra.android.ANMP.GloftZRHM.iab.InAppBilling;
import com.solsatra.glads.GLAds;
import com.solsatra.glads.Utils;

/**
 * The launcher activity: loads the engine library and joins the Java layer to it.
 */
public class Game extends Activity {
    static {
        System.loadLibrary("game");
    }

    private static Activity activityContext = null;
    private FrameLayout contentView;

    public static Activity getActivityContext() {
        return activityContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stored first so that billing and helpers calling getActivityContext find this activity.
        activityContext = this;
        Utils.setContext(this);
        contentView = new FrameLayout(this);
        setContentView(contentView);
        GLAds.setParentView(contentView);
        InAppBilling.init(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        GLAds.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        GLAds.pause();
    }

    @Override
    protected void onDestroy() {
        InAppBilling.getInstance().releaseHelper();
        super.onDestroy();
    }
}
