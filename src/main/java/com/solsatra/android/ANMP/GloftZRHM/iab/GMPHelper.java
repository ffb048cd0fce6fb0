/*
 * Carries InAppBilling's purchase requests to the store and reports each outcome to the native
 * engine through send, which packs one bundle for nativeSendData. setup binds the service and
 * moves InAppBilling.initialStatus from pending to OK or failed, and startPurchase opens
 * GMPActivity. handlePurchase caches an approved order, which completePurchase later consumes and
 * clears. All state lives in InAppBilling's static fields, which other classes share.
 */
package com.solsatra.android.ANMP.GloftZRHM.iab;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.solsatra.android.ANMP.GloftZRHM.Game;
import com.solsatra.android.ANMP.GloftZRHM.iab.common.BillingConfig;
import com.solsatra.android.ANMP.GloftZRHM.iab.utils.SUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Google Play's side of InAppBilling's requests. Results reach the engine as bundles shaped like
 * GMPActivity's: action 1 for a status, 2 for a purchase and its completion, 6 for an owned
 * purchase; the status is one of InAppBilling's STATUS_* values.
 */
public class GMPHelper extends BillingHelper {
    /**
     * Set by the constructor, so getInstance gives the latest helper built, or null before any.
     */
    static GMPHelper instance = null;
    private final BillingSession session;
    BillingConfig config = new BillingConfig("");
    String purchaseRequest = null;
    private String responseData = null;

    public GMPHelper(BillingSession session) {
        this.session = session;
        instance = this;
    }

    public static GMPHelper getInstance() {
        return instance;
    }

    public BillingConfig getConfig() {
        return config;
    }

    @Override
    public void setup() {
        // Stays pending until the bind answers; the callback then turns store code 0 into
        // STATUS_OK and any other code into STATUS_FAILED.
        InAppBilling.initialStatus = InAppBilling.STATUS_PENDING;
        boolean bound = GMPUtils.getInstance().connect(SUtils.getContext(), new ResponseCallback() {

            @Override
            public void onResponse(Bundle result) {
                InAppBilling.initialStatus = result.getInt("a4") == 0 ? InAppBilling.STATUS_OK : InAppBilling.STATUS_FAILED;
            }
        });
        // bindService returned false, so no connection callback will come and the status would
        // otherwise stay pending.
        if (!bound)
            InAppBilling.initialStatus = InAppBilling.STATUS_FAILED;
    }

    @Override
    public void startPurchase(String productId) {
        purchaseRequest = productId;
        InAppBilling.getInstance().saveLastRequest(1);
        Activity game = Game.getActivityContext();
        Intent intent = new Intent(game, GMPActivity.class);
        intent.putExtra("a2", productId);
        intent.putExtra("a3", 1);
        game.startActivity(intent);
    }

    @Override
    public void reportStatus(int status, String productId) {
        send(1, status, 0, productId, InAppBilling.cachedOrderData);
    }

    public void onPurchaseCancelled(String productId) {
        // The stored request is cleared first; response 7 is "User cancelled" in GMPUtils'
        // descriptions.
        InAppBilling.getInstance().resetPreferences();
        send(2, InAppBilling.STATUS_FAILED, 7, productId, null);
    }

    public void handlePurchase(PurchaseData purchase) {
        // The order JSON, token and time go into InAppBilling's cache before saveState(2), so that
        // completePurchase, which reads cachedOrderData, can consume the purchase later.
        InAppBilling.cachedOrderData = purchase.originalJson;
        InAppBilling.cachedToken = purchase.purchaseToken;
        InAppBilling.cachedTimestamp = String.valueOf(purchase.purchaseTime);
        InAppBilling.getInstance().saveState(2);
        responseData = purchase.originalJson;
        send(2, InAppBilling.STATUS_OK, 0, InAppBilling.currentProductId, purchase.originalJson);
    }

    // Consumes the kept purchase, if any, and clears the stored state.
    @Override
    public void completePurchase(String requestId) {
        // Read before the cache is cleared below, so the final report still names the product and
        // the order.
        String productId = InAppBilling.currentProductId;
        String orderData = InAppBilling.cachedOrderData;
        try {
            // An order that is missing or does not parse makes the PurchaseData constructor throw,
            // and that is dropped here; finishPurchase catches store errors itself. Either way the
            // state is cleared and STATUS_DONE is sent.
            GMPUtils.getInstance().finishPurchase(SUtils.getContext(), new PurchaseData(orderData, null), null);
        } catch (Exception noPurchaseKept) {
        }
        InAppBilling.getInstance().resetPreferences();
        InAppBilling.cachedOrderData = null;
        InAppBilling.cachedToken = null;
        send(2, InAppBilling.STATUS_DONE, 0, productId, orderData);
    }

    // Reports each purchase the store holds as owned.
    @Override
    public void refresh() {
        try {
            JSONArray owned = new JSONArray();
            // Sends one action-6 report per owned purchase as the loop goes. responseData gets the
            // whole array only if every entry parses.
            for (PurchaseData purchase : GMPUtils.getInstance().getOwnedPurchases()) {
                owned.put(new JSONObject(purchase.originalJson));
                send(6, InAppBilling.STATUS_OK, 0, purchase.productId, purchase.originalJson);
            }
            responseData = owned.toString();
        } catch (Exception e) {
            // A failure midway leaves the earlier per-item reports already sent, followed by one
            // STATUS_FAILED report with no product or order.
            send(6, InAppBilling.STATUS_FAILED, 0, null, null);
        }
    }

    @Override
    public String getResponseData() {
        return responseData;
    }

    @Override
    public void dispose() {
        GMPUtils.getInstance().disconnect();
    }

    private static void send(int action, int status, int response, String productId, String orderData) {
        Bundle result = new Bundle();
        // The keys come from the native string table. A null product, order, currency or price is
        // stored as a null byte array.
        result.putInt(InAppBilling.queryNativeString(0, 34), action);
        result.putByteArray(InAppBilling.queryNativeString(0, 39), productId != null ? productId.getBytes() : null);
        result.putByteArray(InAppBilling.queryNativeString(0, 40), orderData != null ? orderData.getBytes() : null);
        result.putByteArray(InAppBilling.queryNativeString(0, 45),
                InAppBilling.cachedCurrency != null ? InAppBilling.cachedCurrency.getBytes() : null);
        result.putByteArray(InAppBilling.queryNativeString(0, 41),
                InAppBilling.cachedPrice != null ? InAppBilling.cachedPrice.getBytes() : null);
        result.putInt(InAppBilling.queryNativeString(0, 36), status);
        result.putInt(InAppBilling.queryNativeString(0, 35), response);
        InAppBilling.nativeSendData(result);
    }
}
