/*
 * Runs one in-app purchase attempt per activity instance. onCreate reads the product id and launch
 * mode from the intent extras and takes the shared GMPUtils and billing config, finishing early if
 * the helper or extras are missing. The first resume with launch mode 1 starts the purchase flow,
 * and the activity result is routed back through GMPUtils. The flow's callback sorts the response
 * into cancelled, failed or successful, reports it to GMPHelper, GMPUtils or a reflectively found
 * method, and finishes the activity.
 */
package com.solsatra.android.ANMP.GloftZRHM.iab;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;

import com.solsatra.android.ANMP.GloftZRHM.Game;
import com.solsatra.android.ANMP.GloftZRHM.iab.common.Base64;
import com.solsatra.android.ANMP.GloftZRHM.iab.common.BillingConfig;

import java.lang.reflect.Method;

import org.json.JSONException;

public class GMPActivity extends Activity {
    /**
     * Set on the first resume so a later resume, such as returning from the purchase screen, does
     * not launch a second purchase; onCreate resets it.
     */
    private boolean resumeHandled = false;
    private boolean handled = false;

    /**
     * Static, so each onCreate overwrites the config that startPurchase later reads.
     */
    private static BillingConfig sBillingConfig;

    /**
     * Stays -1 until onCreate reads it from the extras; only the value 1 starts a purchase.
     */
    private int launchMode = -1;
    private String productId = null;
    private static String pendingPayload = "";
    GMPUtils utils;

    /**
     * Request code passed to launchPurchaseFlow together with this activity.
     */
    static final int requestCode = 1357;

    /**
     * A non-empty override from the config replaces the sku, but the payload always encodes
     * productId; for example, override "x" and productId "p" launch sku "x" with the Base64 of
     * "p"'s bytes.
     */
    private void startPurchase() {
        String sku = sBillingConfig.getProductIdOverride();
        if (TextUtils.isEmpty(sku)) {
            sku = productId;
        }
        String developerPayload = Base64.encode(productId.getBytes());
        utils.launchPurchaseFlow(this, sku, requestCode,
                callback, developerPayload);
    }

    /**
     * Reads the response code and message into a BillingResult and takes the purchase data and
     * signature before choosing a branch.
     */
    ResponseCallback callback = new ResponseCallback() {
        @Override
        public void onResponse(Bundle result) {

            BillingResult billingResult = new BillingResult(
                    result.getInt("a4"),
                    result.getString("a5"));

            String data = result.getString("a7");
            String signature = result.getString("a8");

            if (billingResult.isCancelled()) {
                // Uses InAppBilling's current product id rather than this activity's productId,
                // and reports the helper's stored purchase request.
                GMPHelper.getInstance().onPurchaseCancelled(InAppBilling.currentProductId);
                GMPUtils.getInstance().reportCancellation(Game.getActivityContext(), GMPHelper.getInstance().purchaseRequest);
            } else if (billingResult.isFailure()) {
                InAppBilling.getInstance().saveState(8);
                // Clears and refills the same Bundle; null cached fields are stored as null byte
                // arrays.
                result.clear();
                result.putInt(InAppBilling.queryNativeString(0, 34), 2);
                result.putByteArray(InAppBilling.queryNativeString(0, 39),
                        InAppBilling.currentProductId != null ? InAppBilling.currentProductId.getBytes() : null);
                result.putByteArray(InAppBilling.queryNativeString(0, 40),
                        InAppBilling.cachedOrderData != null ? InAppBilling.cachedOrderData.getBytes() : null);
                result.putByteArray(InAppBilling.queryNativeString(0, 45),
                        InAppBilling.cachedCurrency != null ? InAppBilling.cachedCurrency.getBytes() : null);
                result.putByteArray(InAppBilling.queryNativeString(0, 41),
                        InAppBilling.cachedPrice != null ? InAppBilling.cachedPrice.getBytes() : null);
                result.putInt(InAppBilling.queryNativeString(0, 36), 2);
                result.putInt(InAppBilling.queryNativeString(0, 35), -3);
                Class<?> clazz = null;
                Method method = null;
                // Any reflection failure is swallowed, so the activity still reaches finish().
                try {
                    clazz = Class.forName(InAppBilling.queryNativeString(5, 134));
                    method = clazz.getMethod(InAppBilling.queryNativeString(0, 145), Bundle.class);
                    method.invoke(null, result);
                } catch (Exception e) {
                }
            } else {
                try {
                    // A JSONException here skips all purchase handling and falls through to
                    // finish().
                    PurchaseData purchaseData = new PurchaseData(data, signature);
                    InAppBilling.getInstance().checkRunningServices();
                    // Any status other than 3 passes the parsed purchase to GMPHelper; status 3
                    // sends the failure-style Bundle instead and then finishes the purchase.
                    if (InAppBilling.resolvedStatus != 3) {
                        GMPHelper.getInstance().handlePurchase(purchaseData);
                    } else {
                        InAppBilling.getInstance().saveState(8);
                        result.clear();
                        result.putInt(InAppBilling.queryNativeString(0, 34), 2);
                        result.putByteArray(InAppBilling.queryNativeString(0, 39),
                                InAppBilling.currentProductId != null ? InAppBilling.currentProductId.getBytes() : null);
                        result.putByteArray(InAppBilling.queryNativeString(0, 40),
                                InAppBilling.cachedOrderData != null ? InAppBilling.cachedOrderData.getBytes() : null);
                        result.putByteArray(InAppBilling.queryNativeString(0, 45),
                                InAppBilling.cachedCurrency != null ? InAppBilling.cachedCurrency.getBytes() : null);
                        result.putByteArray(InAppBilling.queryNativeString(0, 41),
                                InAppBilling.cachedPrice != null ? InAppBilling.cachedPrice.getBytes() : null);
                        // Writes 0 under this key, where the failure branch above writes 2; the
                        // other values match.
                        result.putInt(InAppBilling.queryNativeString(0, 36), 0);
                        result.putInt(InAppBilling.queryNativeString(0, 35), -3);
                        Class<?> clazz = null;
                        Method method = null;
                        try {
                            clazz = Class.forName(InAppBilling.queryNativeString(5, 134));
                            method = clazz.getMethod(InAppBilling.queryNativeString(0, 145), Bundle.class);
                            method.invoke(null, result);
                        } catch (Exception e) {
                        }

                        // Runs after the reflective call, with a null third argument.
                        GMPUtils.getInstance().finishPurchase(Game.getActivityContext(), purchaseData, null);
                    }
                } catch (JSONException e) {
                }

            }
            // Reached after every branch, including a swallowed JSONException.
            finish();
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        // GMPUtils gets the first chance at every result; only results it does not handle go to
        // the superclass.
        if (!utils.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resumeHandled = false;
        Intent intent = this.getIntent();
        // Finishing here leaves utils and the config unset, so nothing later in this instance may
        // rely on them.
        if (GMPHelper.getInstance() == null || intent.getExtras() == null) {
            finish();
            return;
        } else {
            Bundle data = intent.getExtras();
            productId = data.getString("a2");
            launchMode = data.getInt("a3");
            utils = GMPUtils.getInstance();
            sBillingConfig = GMPHelper.getInstance().getConfig();
        }
    }

    /**
     * These lifecycle overrides only delegate to the superclass.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume already runs on the UI thread, so this runnable runs immediately.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!resumeHandled) {
                    resumeHandled = true;
                    if (launchMode == 1) {
                        startPurchase();
                    }
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
