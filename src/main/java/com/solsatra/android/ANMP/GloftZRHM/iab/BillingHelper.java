/*
 * The store-specific side of billing. InAppBilling works through these abstract calls, from setup
 * through purchases and refresh to disposal, without knowing which store answers.
 */
package com.solsatra.android.ANMP.GloftZRHM.iab;

/**
 * A store's side of InAppBilling's requests.
 */
abstract class BillingHelper {
    public abstract void setup();

    public abstract void startPurchase(String productId);

    public abstract void reportStatus(int status, String productId);

    public abstract void completePurchase(String requestId);

    public abstract void refresh();

    public abstract String getResponseData();

    public abstract void dispose();
}
